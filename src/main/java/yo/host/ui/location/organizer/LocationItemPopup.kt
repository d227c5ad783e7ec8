/*
 * Shows a popup menu with icons for one location item and reports the chosen action to itemClicks
 * as a LocationMenuEvent holding an index from 0 to 3. show builds the menu with PopupMenu but
 * displays it through MenuPopupHelper so that the icons appear. When the popup is dismissed, the
 * listeners, the shown flag and the helper reference are all cleared. Because of this, subscribers
 * must register before each show. reset drops the subscribers without closing the popup.
 */
package yo.host.ui.location.organizer

import android.annotation.SuppressLint
import android.app.Activity
import android.view.MenuItem
import android.view.View
import android.widget.PopupWindow

import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat

import rs.lib.mp.locale.RsLocale
import rs.lib.event.CallbackList

import yo.app.R
import yo.host.ui.location.organizer.view.LocationItem

class LocationItemPopup {
    private var shown: Boolean = false
    @JvmField val itemClicks = CallbackList<LocationMenuEvent>()
    private var menuPopup: MenuPopupHelper? = null

    fun reset() {
        itemClicks.removeAll()
    }

    @SuppressLint("RestrictedApi")
    fun show(activity: Activity, anchor: View, item: LocationItem) {
        // Any open popup is closed first, and its dismiss listener clears shown, so the check
        // below throws only if shown is still true after that.
        if (menuPopup != null) menuPopup!!.dismiss()
        if (shown) throw IllegalStateException("Already shown")
        val popup = PopupMenu(activity, anchor)
        popup.inflate(R.menu.location_item_menu)
        val menu = popup.menu
        // Items are taken by position, so the order in location_item_menu must be change, delete,
        // properties, make home. Change is visible only for the home item and make home only for
        // other items, so exactly one of the two ever appears.
        val changeItem = menu.getItem(0)
        changeItem.title = RsLocale.get("Change")
        changeItem.isVisible = item.isHome
        changeItem.icon = ContextCompat.getDrawable(activity, R.drawable.ic_search_grey_24dp)

        val deleteItem = menu.getItem(1)
        deleteItem.title = RsLocale.get("Delete")
        deleteItem.isVisible = item.canDelete
        deleteItem.icon = ContextCompat.getDrawable(activity, R.drawable.ic_baseline_delete_24)
        
        val propertiesItem = menu.getItem(2)
        propertiesItem.title = RsLocale.get("Properties")
        propertiesItem.icon = ContextCompat.getDrawable(activity, R.drawable.ic_edit_grey_24dp)
        
        val makeHomeItem = menu.getItem(3)
        makeHomeItem.title = RsLocale.get("Set as Home")
        makeHomeItem.isVisible = !item.isHome
        makeHomeItem.icon = ContextCompat.getDrawable(activity, R.drawable.ic_home_grey600_24dp)

        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                val index = mapMenuId(menuItem.itemId)
                // The index comes from the item id; for example, R.id.delete maps to 1.
                itemClicks.dispatch(LocationMenuEvent(index, item))
                return true
            }
        })
        // Only the helper is shown, never the PopupMenu itself, so that setForceShowIcon takes
        // effect.
        val menuBuilder = popup.menu as MenuBuilder
        val menuPopup = MenuPopupHelper(activity, menuBuilder, anchor)
        menuPopup.setForceShowIcon(true)
        menuPopup.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                // Clearing here means each subscriber lives for a single showing.
                itemClicks.removeAll()
                shown = false
                this@LocationItemPopup.menuPopup = null
            }
        })
        menuPopup.show()
        // The helper is kept so that a later show call can dismiss it.
        this.menuPopup = menuPopup
        shown = true
    }

    // Maps a menu item id to the action index passed to listeners
    private fun mapMenuId(menuItemId: Int): Int {
        // The index order matches the getItem positions used in show, and any other id throws from
        // inside the click listener.
        return when(menuItemId){
            R.id.change -> 0
            R.id.delete -> 1
            R.id.properties -> 2
            R.id.make_home -> 3
            else -> throw IllegalArgumentException("Invalid arg " + menuItemId)
        }
    }


}
