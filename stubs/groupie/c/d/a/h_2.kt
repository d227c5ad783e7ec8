// Stands in for Groupie's GroupieViewHolder.
package c.d.a

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class h_2(rootView: View) : RecyclerView.ViewHolder(rootView) {
    /** The row's root view. */
    fun f(): View = itemView
}
