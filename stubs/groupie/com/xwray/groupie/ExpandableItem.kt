// Stands in for Groupie's ExpandableItem: the head row of an ExpandableGroup.
package com.xwray.groupie

interface ExpandableItem {
    /** Sets the group this item heads. */
    fun setExpandableGroup(group: ExpandableGroup)
}
