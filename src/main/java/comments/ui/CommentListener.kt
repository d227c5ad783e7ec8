package comments.ui

import android.view.View
import yo.comments.model.CommentModel

/** What a comment row reports to its screen. */
interface CommentListener {
    fun onReplyClicked(position: Int, model: CommentModel)
    fun onMoreClicked(position: Int, item: CommentsAdapterItem)
    fun onExpandClicked(view: View, position: Int, model: CommentModel)
    fun onBound(position: Int, item: CommentsAdapterItem)
}
