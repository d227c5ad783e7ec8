package comments.ui

import c.d.a.e_2
import c.d.a.h_2

class CommentsAdapter : e_2<h_2>() {
    init {
        setHasStableIds(true)
    }

    /**
     * The id is the comment model's hashCode. Every item must be a CommentsAdapterItem, or the
     * cast throws.
     */
    override fun getItemId(position: Int): Long {
        val item = l(position) as CommentsAdapterItem
        return item.item.hashCode().toLong()
    }
}
