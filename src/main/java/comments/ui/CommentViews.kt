/*
 * Looks up a comment row's views by id on each call, without caching them.
 */
package comments.ui

import android.view.View
import android.widget.TextView
import com.xwray.groupie.GroupieViewHolder
import yo.app.R

/** The views of a comment row (layout comment_item_view). */
object CommentViews {
    /**
     * The !! turns a missing view into a NullPointerException at once rather than a null found
     * later.
     */
    fun textView(holder: GroupieViewHolder): TextView = holder.root.findViewById<TextView>(R.id.comment_text)!!
    fun moreButton(holder: GroupieViewHolder): TextView = holder.root.findViewById<TextView>(R.id.comment_more)!!
    fun expandedView(holder: GroupieViewHolder): View = holder.root.findViewById<View>(R.id.comment_expanded)!!
    fun detailsView(holder: GroupieViewHolder): TextView = holder.root.findViewById<TextView>(R.id.comment_details)!!
    fun authorView(holder: GroupieViewHolder): TextView = holder.root.findViewById<TextView>(R.id.comment_author)!!
    fun expandButton(holder: GroupieViewHolder): View = holder.root.findViewById<View>(R.id.comment_expand)!!
}
