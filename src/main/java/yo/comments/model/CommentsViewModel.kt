/*
 * Keeps one landscape's comment list in LiveData and changes it only in main-thread callbacks from
 * request(), which runs each HTTP call one after another on a single executor thread. load()
 * records the landscape that later posts name. postComment() either holds its text until
 * onSignIn() supplies an author token, or sends it at once. On success it then appends a new
 * top-level comment or reloads the parent's replies. The host sets the four callbacks, and each
 * one is skipped while unset.
 */
package yo.comments.model

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import org.json.JSONArray
import org.json.JSONObject
import rs.lib.mp.locale.RsLocale
import yo.host.ui.landscape.viewmodel.state.TaskStatus
import yo.lib.model.server.YoServer
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * The comments of one landscape: loads them and their replies from the comments server and posts
 * new comments and replies as the signed-in author. Requests run off the main thread; results and
 * callbacks come on the main thread.
 */
class CommentsViewModel : ViewModel() {
    /**
     * Appending a comment builds a new list. Reply updates change items inside the current list
     * and then assign that same list again.
     */
    val comments = MutableLiveData<List<CommentModel>>(emptyList())
    val isLogoutVisible = MutableLiveData(false)

    /** The comment the next post replies to, or null for a top-level comment. */
    var replyTo: CommentModel? = null

    private var landscapeId = ""
    private var author: String? = null
    private var pendingText: String? = null
    private var onSignInRequest: (() -> Unit)? = null
    private var onSignOutRequest: (() -> Unit)? = null
    private var onShowToast: ((String, Int) -> Unit)? = null
    private var onPostStatus: ((TaskStatus) -> Unit)? = null
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun setOnSignInRequest(callback: () -> Unit) { onSignInRequest = callback }
    fun setOnSignOutRequest(callback: () -> Unit) { onSignOutRequest = callback }
    fun setOnShowToast(callback: (String, Int) -> Unit) { onShowToast = callback }
    fun setOnPostStatus(callback: (TaskStatus) -> Unit) { onPostStatus = callback }

    /**
     * The landscape id is kept for the body of later posts. A successful answer replaces the whole
     * list, while an error keeps the old list and shows a toast.
     */
    fun load(landscapeId: String) {
        this.landscapeId = landscapeId
        request("comments?landscape=" + URLEncoder.encode(landscapeId, "UTF-8"), null,
            { comments.value = parseList(it) }, { toast("Error") })
    }

    fun loadReplies(comment: CommentModel) {
        // Set on the calling thread before the request starts, so the item reads as loading until
        // the answer or error arrives.
        comment.state = CommentModel.STATE_LOADING
        request("comments/replies?id=" + URLEncoder.encode(comment.id, "UTF-8"), null, {
            comment.replies.clear()
            comment.replies.addAll(parseList(it))
            // The expand button shows only when the server returned at least one reply.
            comment.meta.hasMenu = comment.replies.isNotEmpty()
            comment.state = CommentModel.STATE_LOADED
            // Assigning the unchanged list still notifies observers, so rows redraw with the new
            // replies and state.
            comments.value = comments.value
        }, {
            // On failure the earlier replies stay as they were and only the loading state is
            // undone.
            comment.state = CommentModel.STATE_LOADED
            comments.value = comments.value
            toast("Error")
        })
    }

    /** Posts as the signed-in author; without one, asks for a sign-in and posts once it is done. */
    fun postComment(text: String) {
        // The local copy lets the null check smart-cast.
        val author = author
        if (author == null) {
            // Only one text waits; a second call before sign-in replaces it.
            pendingText = text
            onSignInRequest?.invoke()
            return
        }
        // Captured now because replyTo can change before the answer comes. replyTo is cleared only
        // on success, so a failed reply keeps its target.
        val parent = replyTo
        val body = JSONObject().put("landscape", landscapeId).put("text", text).put("author", author)
        parent?.let { body.put("parent", it.id) }
        onPostStatus?.invoke(TaskStatus.PROGRESS)
        request("comments", body.toString(), {
            replyTo = null
            if (parent == null) {
                // The server's answer is parsed as the new comment and appended at the end; a
                // reply instead reloads its parent's replies from the server.
                comments.value = comments.value.orEmpty() + CommentModel.fromJson(JSONObject(it))
            } else {
                loadReplies(parent)
            }
            onPostStatus?.invoke(TaskStatus.SUCCESS)
        }, {
            onPostStatus?.invoke(TaskStatus.ERROR)
            toast("Error")
        })
    }

    /**
     * The token serves as the author name. Any held text is posted right away with it.
     */
    fun onSignIn(token: String) {
        author = token
        isLogoutVisible.value = true
        pendingText?.let {
            pendingText = null
            postComment(it)
        }
    }

    fun onSignOut() {
        author = null
        isLogoutVisible.value = false
        toast("Signed out")
    }

    /**
     * Only asks the host; author is cleared when the host later calls onSignOut().
     */
    fun signOut() {
        onSignOutRequest?.invoke()
    }

    private fun toast(message: String) {
        // The message is a locale key, translated by RsLocale.get.
        onShowToast?.invoke(RsLocale.get(message), Toast.LENGTH_SHORT)
    }

    private fun parseList(text: String): List<CommentModel> {
        // The text must be a JSON array of objects, each with id and text, because fromJson reads
        // them with getString.
        val array = JSONArray(text)
        return (0 until array.length()).map { CommentModel.fromJson(array.getJSONObject(it)) }
    }

    /**
     * A non-null body makes a JSON POST, and a null body leaves the default GET. Any exception,
     * including a status of 400 or more, reaches onError on the main thread.
     */
    private fun request(path: String, body: String?, onResult: (String) -> Unit, onError: (Exception) -> Unit) {
        executor.execute {
            try {
                // Trimming the base's trailing slash keeps exactly one slash before the path.
                val connection = URL(YoServer.url.trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
                if (body != null) {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                if (connection.responseCode >= 400) {
                    throw java.io.IOException("HTTP " + connection.responseCode + " for " + path)
                }
                val text = connection.inputStream.bufferedReader().use { it.readText() }
                mainHandler.post { onResult(text) }
            } catch (e: Exception) {
                mainHandler.post { onError(e) }
            }
        }
    }

    override fun onCleared() {
        // Already queued requests still run and post their results, but no new request is
        // accepted.
        executor.shutdown()
    }
}
