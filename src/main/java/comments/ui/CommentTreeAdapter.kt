package comments.ui

import com.xwray.groupie.ExpandableGroup
import yo.comments.model.CommentModel

/**
 * A comment row with the rows of its loaded replies under it, one depth deeper, each again a tree.
 * Expanded while it has replies, unless its comment's id is in foldedIds; the row's expand button folds them.
 */
class CommentTreeAdapter(parent: CommentModel?, model: CommentModel, depth: Int, listener: CommentListener?,
    foldedIds: Set<String>) : ExpandableGroup(CommentsAdapterItem(parent, model, depth, listener)) {

    init {
        for (reply in model.replies) {
            add(CommentTreeAdapter(model, reply, depth + 1, listener, foldedIds))
        }
        isExpanded = model.replies.isNotEmpty() && model.id !in foldedIds
        (getItem(0) as CommentsAdapterItem).setExpanded(isExpanded)
    }

    fun toggle() {
        (getItem(0) as CommentsAdapterItem).setExpanded(!isExpanded)
        onToggleExpanded()
    }
}
