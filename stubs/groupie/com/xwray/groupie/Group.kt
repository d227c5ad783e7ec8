// Stands in for the Groupie list library (RecyclerView groups and items); only what the app calls,
// under Groupie's names.
package com.xwray.groupie

/** A run of rows: one Item, or a group of them. Changes are told to the observer (the adapter). */
interface Group {
    val itemCount: Int
    fun getItem(position: Int): Item<*>
    var observer: (() -> Unit)?
}
