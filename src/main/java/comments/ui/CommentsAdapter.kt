/*
 * Gives each row a stable id from the hash of its comment model, so rows whose models hash alike
 * keep the same id.
 */
package comments.ui

import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder

class CommentsAdapter : GroupAdapter<GroupieViewHolder>() {
    init {
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        val item = getItem(position) as CommentsAdapterItem
        return item.item.hashCode().toLong()
    }
}
