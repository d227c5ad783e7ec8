// Stands in for Groupie's GroupieViewHolder.
package com.xwray.groupie

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class GroupieViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
    /** The row's root view. */
    val root: View get() = itemView
}
