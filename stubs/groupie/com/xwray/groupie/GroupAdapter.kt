// Stands in for Groupie's GroupAdapter: a RecyclerView adapter over a list of groups.
package com.xwray.groupie

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

open class GroupAdapter<VH : GroupieViewHolder> : RecyclerView.Adapter<VH>() {
    private val groups = mutableListOf<Group>()

    /**
     * Unlike Groupie, which diffs the old and new groups and sends fine-grained change events,
     * this stub redraws everything with notifyDataSetChanged on each update.
     */
    fun update(newGroups: Collection<Group>) {
        groups.forEach { it.observer = null }
        groups.clear()
        newGroups.forEach { it.observer = { notifyDataSetChanged() } }
        groups.addAll(newGroups)
        notifyDataSetChanged()
    }

    /** The item at the adapter position. */
    fun getItem(position: Int): Item<*> {
        var rest = position
        for (group in groups) {
            if (rest < group.itemCount) return group.getItem(rest)
            rest -= group.itemCount
        }
        throw IndexOutOfBoundsException("position $position of $itemCount")
    }

    override fun getItemCount(): Int = groups.sumOf { it.itemCount }

    override fun getItemViewType(position: Int): Int = getItem(position).getLayout()

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val item = (0 until itemCount).map { getItem(it) }.first { it.getLayout() == viewType } as Item<VH>
        return item.createViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: VH, position: Int) {
        (getItem(position) as Item<VH>).bind(holder, position)
    }
}
