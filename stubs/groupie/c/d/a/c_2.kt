// Stands in for Groupie's ExpandableItem: the head row of an ExpandableGroup.
package c.d.a

interface c_2 {
    /** Sets the group this item heads. */
    fun b(group: b_2)
}
