package yo.comments.model

import org.json.JSONObject

/** One comment of a landscape, as the comments server sends it, with its replies once loaded. */
class CommentModel(val id: String, val text: String, val author: String, val time: Long, val replyCount: Int) {
    val replies = mutableListOf<CommentModel>()
    val meta = Meta()
    var state = STATE_LOADED

    val hasReplies: Boolean
        get() = replyCount > 0 || replies.isNotEmpty()

    /** The line under the text: the comment's date and time. */
    val details: String
        get() = java.text.DateFormat.getDateTimeInstance().format(java.util.Date(time))

    class Meta {
        /** Whether the row shows its expand button, which folds the loaded replies. */
        var hasMenu = false
    }

    override fun equals(other: Any?) = other is CommentModel && other.id == id
    override fun hashCode() = id.hashCode()

    companion object {
        const val STATE_LOADING = 1
        const val STATE_LOADED = 3

        fun fromJson(json: JSONObject) = CommentModel(json.getString("id"), json.getString("text"),
            json.optString("author"), json.optLong("time"), json.optInt("replyCount"))
    }
}
