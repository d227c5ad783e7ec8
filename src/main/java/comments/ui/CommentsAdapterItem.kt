/*
 * Binds one comment row and indents it by reply depth. It fills the text, author and details, and
 * shows a "More..." button or an inline "Reply" link, and it passes reply, more and expand clicks
 * to the CommentListener. bind stores the holder in viewHolder, and updateText reads that field.
 * Groupie sets the expandable group, which is kept as a CommentTreeAdapter and exposed as
 * parentGroup.
 */
package comments.ui

import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import androidx.core.view.ViewCompat
import com.xwray.groupie.ExpandableGroup
import com.xwray.groupie.ExpandableItem
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import lib.android.AndroidFlags
import lib.android.ui.display.dp
import lib.android.ui.view.util.visible
import rs.lib.mp.locale.RsLocale
import yo.app.R
import yo.comments.model.CommentModel

class CommentsAdapterItem(
    private val parent: CommentModel?,
    val item: CommentModel,
    val depth: Int = 0,
    val listener: CommentListener? = null,
    val treeListener: CommentTreeAdapter? = null) : Item<GroupieViewHolder>(), ExpandableItem {

    /**
     * Controls whether expandedView is visible and whether the More button is rebound; setExpanded
     * only changes the flag, so the row changes on its next bind.
     */
    private var expanded = false

    /**
     * The last holder passed to bind; null until the first bind, and updateText does nothing while
     * it is null.
     */
    var viewHolder: GroupieViewHolder? = null
        private set

    private var parentAdapter: CommentTreeAdapter? = null

    val parentGroup: ExpandableGroup?
        get() = parentAdapter

    fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
    }

    /**
     * The group must be a CommentTreeAdapter, or the cast throws ClassCastException.
     */
    override fun setExpandableGroup(parentAdapter: ExpandableGroup) {
        this.parentAdapter = parentAdapter as CommentTreeAdapter
    }

    /**
     * Builds the comment text, six spaces, then the uppercased localized "Reply" styled as a small
     * bold grey link. For text "Hi" and reply "REPLY", the length is 2+6+5=13, so every span
     * covers 8 until 13.
     */
    private fun bindReplyLink(holder: GroupieViewHolder, model: CommentModel) {
        // Without LinkMovementMethod, taps on the ClickableSpan are not delivered to onClick.
        CommentViews.textView(holder).movementMethod = LinkMovementMethod.getInstance()
        val reply = RsLocale.get("Reply").uppercase()
        val builder = SpannableStringBuilder()
        builder.append(model.text)
        builder.append("      ")
        builder.append(reply)
        builder.setSpan(object : ClickableSpan() {
            override fun onClick(v: View) {
                // The position is read at tap time, so it matches the row's current place in the
                // adapter, or is RecyclerView.NO_POSITION if the row has been removed.
                listener?.onReplyClicked(holder.bindingAdapterPosition, model)
            }

            override fun updateDrawState(ds: TextPaint) {
                // Drops the default link underline; the grey colour comes from the
                // ForegroundColorSpan below.
                ds.isUnderlineText = false
            }
        }, builder.length-reply.length, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(StyleSpan(Typeface.BOLD), builder.length-reply.length, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(AbsoluteSizeSpan(11, true), builder.length-reply.length, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(ForegroundColorSpan(Color.parseColor("#ff979797")), builder.length-reply.length, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The spans were set before this append and are exclusive at both ends, so this trailing
        // space stays outside the reply range.
        builder.append(" ")
        CommentViews.textView(holder).text = builder
    }

    /**
     * Resets the row to the plain comment text; in bind, bindReplyLink later replaces it unless
     * the UI is reduced.
     */
    private fun updateText() {
        viewHolder?.let {
            CommentViews.textView(it).text = item.text
            CommentViews.textView(it).isClickable = true
            // An expanded row leaves the More button as it was; it is only rebound when collapsed.
            if (!expanded) {
                bindMoreButton(it, item)
            }
        }
    }

    private fun bindMoreButton(holder: GroupieViewHolder, model: CommentModel) {
        // Shown only when replies exist but none are loaded, and only in STATE_LOADED.
        val visible = model.hasReplies && model.replies.isEmpty() && model.state == CommentModel.STATE_LOADED

        CommentViews.moreButton(holder).visible = visible
        // Each bind where the button shows re-enables it, which undoes the disabling done by a
        // previous click.
        if (visible) {
            CommentViews.moreButton(holder).isEnabled = true
            CommentViews.moreButton(holder).text = RsLocale.get("More") + "..."
            CommentViews.moreButton(holder).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Disabled on click so repeated taps do not send more requests until the row
                    // is bound again.
                    CommentViews.moreButton(holder).isEnabled = false
                    listener?.onMoreClicked(holder.bindingAdapterPosition, this@CommentsAdapterItem)
                }
            })
        }
    }

    /**
     * Padding start is (depth-1)*double margin for depth below 3, else 2*double margin, plus base
     * margin plus 12dp. With double margin D and base margin B, depth 1 gives B+12dp, depth 2
     * gives D+B+12dp, and depth 3 or more gives 2D+B+12dp.
     */
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        this.viewHolder = viewHolder
        val extraPadding = viewHolder.itemView.context.dp(12)
        val horizontalPadding = (if (depth >= 3) { // indentation stops growing after depth 3
                    2 * viewHolder.itemView.context.resources.getDimensionPixelSize(R.dimen.double_content_margin)
                } else {
                    (depth-1) * viewHolder.itemView.context.resources.getDimensionPixelSize(R.dimen.double_content_margin)
                }) + viewHolder.itemView.context.resources.getDimensionPixelSize(R.dimen.base_content_margin) +
                extraPadding
        viewHolder.root.apply {
            // Relative padding puts the indent on the start side in both LTR and RTL layouts; top
            // and bottom padding are kept.
            ViewCompat.setPaddingRelative(this,
                horizontalPadding,
                paddingTop,
                viewHolder.itemView.context.resources.getDimensionPixelSize(R.dimen.base_content_margin),
                paddingBottom)
        }

        CommentViews.expandedView(viewHolder).visible = expanded
        updateText()
        CommentViews.detailsView(viewHolder).visible = false
        CommentViews.detailsView(viewHolder).text = item.details
        CommentViews.authorView(viewHolder).text = item.author
        // From depth 4 on, indentation no longer grows, so the author line also names the parent's
        // author, with the order flipped when the is_rtl resource is true.
        if (parent != null && depth > 3) {
            CommentViews.authorView(viewHolder).text = item.author + " -> " + parent.author
            if (viewHolder.itemView.context.resources.getBoolean(R.bool.is_rtl)) {
                CommentViews.authorView(viewHolder).text = parent.author + " -> " + item.author
            }
        }
        CommentViews.expandButton(viewHolder).visible =  item.meta.hasMenu && !AndroidFlags.isReducedUi

        // The listener is set even when the button is hidden; it only fires while visible.
        CommentViews.expandButton(viewHolder).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                listener?.onExpandClicked(v, viewHolder.bindingAdapterPosition, item)
            }
        })
        // Called before the reply link is bound, so the listener sees the row with its plain text.
        listener?.onBound(position, this)

        // In reduced UI the row keeps the plain text and gets no Reply link.
        if (!AndroidFlags.isReducedUi) {
            bindReplyLink(viewHolder, item)
        }
    }

    override fun getLayout(): Int {
        return R.layout.comment_item_view
    }


}
