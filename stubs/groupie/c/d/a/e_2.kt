// Stands in for Groupie's GroupAdapter: a RecyclerView adapter over a list of groups.
package c.d.a

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

open class e_2<VH : h_2> : RecyclerView.Adapter<VH>() {
    private val groups = mutableListOf<Group>()

    fun update(newGroups: Collection<Group>) {
        groups.forEach { it.observer = null }
        groups.clear()
        newGroups.forEach { it.observer = { notifyDataSetChanged() } }
        groups.addAll(newGroups)
        notifyDataSetChanged()
    }

    /** The item at the adapter position. */
    fun l(position: Int): i_2<*> {
        var rest = position
        for (group in groups) {
            if (rest < group.itemCount) return group.getItem(rest)
            rest -= group.itemCount
        }
        throw IndexOutOfBoundsException("position $position of $itemCount")
    }

    override fun getItemCount(): Int = groups.sumOf { it.itemCount }

    override fun getItemViewType(position: Int): Int = l(position).j()

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val item = (0 until itemCount).map { l(it) }.first { it.j() == viewType } as i_2<VH>
        return item.createViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: VH, position: Int) {
        (l(position) as i_2<VH>).c(holder, position)
    }
}
