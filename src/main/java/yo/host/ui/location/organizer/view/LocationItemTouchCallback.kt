/*
 * Decides per row which gestures ItemTouchHelper allows, using the bound LocationItem's draggable
 * and swipeable flags. Each drag step is forwarded to onMoved as (from, to) adapter positions, and
 * a swipe is forwarded to onSwiped as the row's position. The callback changes no data itself, so
 * whoever sets onMoved and onSwiped has to move or remove the item and notify the adapter.
 */
package yo.host.ui.location.organizer.view

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag and swipe rules of the panel's rows: draggable rows move over other draggable rows,
 * swipeable rows are swiped away. Positions go to onMoved and onSwiped.
 */
class LocationItemTouchCallback : ItemTouchHelper.Callback() {
    var onSwiped: ((Int) -> Unit)? = null
    var onMoved: ((Int, Int) -> Unit)? = null

    private fun itemOf(holder: RecyclerView.ViewHolder): LocationItem? {
        // Ad rows and holders of other types yield null, so they get no movement flags and are
        // never accepted as drop targets.
        return (holder as? ItemController.RowHolder)?.item as? LocationItem
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val item = itemOf(viewHolder) ?: return 0
        val drag = if (item.draggable) ItemTouchHelper.UP or ItemTouchHelper.DOWN else 0
        val swipe = if (item.swipeable) ItemTouchHelper.START or ItemTouchHelper.END else 0
        return makeMovementFlags(drag, swipe)
    }

    override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return itemOf(target)?.draggable == true
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // With no onMoved set, returning false tells ItemTouchHelper that the move did not happen.
        val callback = onMoved ?: return false
        callback(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        onSwiped?.invoke(viewHolder.bindingAdapterPosition)
    }

    /**
     * A long press starts a drag, but only on rows whose flags include UP or DOWN.
     */
    override fun isLongPressDragEnabled(): Boolean = true

    fun dispose() {
        onSwiped = null
        onMoved = null
    }
}
