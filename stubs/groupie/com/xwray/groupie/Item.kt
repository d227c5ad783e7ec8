// Stands in for Groupie's Item: one row, with its layout and its bind.
package com.xwray.groupie

import android.view.View

abstract class Item<VH : GroupieViewHolder> : Group {
    override var observer: (() -> Unit)? = null
    override val itemCount: Int get() = 1
    override fun getItem(position: Int): Item<*> = this

    /** Binds the row. */
    abstract fun bind(viewHolder: VH, position: Int)

    /** The row's layout id, also its view type. */
    abstract fun getLayout(): Int

    @Suppress("UNCHECKED_CAST")
    open fun createViewHolder(itemView: View): VH = GroupieViewHolder(itemView) as VH
}
