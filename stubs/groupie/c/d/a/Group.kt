// Stands in for the Groupie list library (RecyclerView groups and items); only what the app calls.
// Names are those the app's callers use: e_2 GroupAdapter, h_2 GroupieViewHolder, i_2 Item,
// b_2 ExpandableGroup, c_2 ExpandableItem.
package c.d.a

/** A run of rows: one Item, or a group of them. Changes are told to the observer (the adapter). */
interface Group {
    val itemCount: Int
    fun getItem(position: Int): i_2<*>
    var observer: (() -> Unit)?
}
