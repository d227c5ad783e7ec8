// Stands in for Groupie's ExpandableGroup: a head row, then its child groups while expanded.
package com.xwray.groupie

open class ExpandableGroup(private val head: Item<*>) : Group {
    private val children = mutableListOf<Group>()
    override var observer: (() -> Unit)? = null

    var isExpanded = false
        set(value) {
            field = value
            // This stub invokes a bare callback, whereas Groupie's ExpandableGroup notifies
            // observers of the exact item ranges inserted or removed.
            observer?.invoke()
        }

    init {
        (head as? ExpandableItem)?.setExpandableGroup(this)
    }

    fun add(group: Group) {
        group.observer = { observer?.invoke() }
        children.add(group)
        if (isExpanded) observer?.invoke()
    }

    fun onToggleExpanded() {
        isExpanded = !isExpanded
    }

    override val itemCount: Int
        get() = 1 + if (isExpanded) children.sumOf { it.itemCount } else 0

    override fun getItem(position: Int): Item<*> {
        if (position == 0) return head
        var rest = position - 1
        for (child in children) {
            if (rest < child.itemCount) return child.getItem(rest)
            rest -= child.itemCount
        }
        throw IndexOutOfBoundsException("position $position of $itemCount")
    }
}
