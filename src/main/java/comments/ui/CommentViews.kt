package comments.ui

import android.view.View
import android.widget.TextView
import c.d.a.h_2
import yo.app.R

/** The views of a comment row (layout comment_item_view). */
object CommentViews {
    fun textView(holder: h_2): TextView = holder.f().findViewById<TextView>(R.id.comment_text)!!
    fun moreButton(holder: h_2): TextView = holder.f().findViewById<TextView>(R.id.comment_more)!!
    fun expandedView(holder: h_2): View = holder.f().findViewById<View>(R.id.comment_expanded)!!
    fun detailsView(holder: h_2): TextView = holder.f().findViewById<TextView>(R.id.comment_details)!!
    fun authorView(holder: h_2): TextView = holder.f().findViewById<TextView>(R.id.comment_author)!!
    fun expandButton(holder: h_2): View = holder.f().findViewById<View>(R.id.comment_expand)!!
}
