// Stands in for Groupie's Item: one row, with its layout and its bind.
package c.d.a

import android.view.View

abstract class i_2<VH : h_2> : Group {
    override var observer: (() -> Unit)? = null
    override val itemCount: Int get() = 1
    override fun getItem(position: Int): i_2<*> = this

    /** Binds the row. */
    abstract fun c(viewHolder: VH, position: Int)

    /** The row's layout id, also its view type. */
    abstract fun j(): Int

    @Suppress("UNCHECKED_CAST")
    open fun createViewHolder(itemView: View): VH = h_2(itemView) as VH
}
