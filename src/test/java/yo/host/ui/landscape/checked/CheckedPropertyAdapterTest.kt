/*
 * Renders three rows of CheckedPropertyAdapter and checks each row's radio state, title, summary
 * text, summary visibility and left padding. Items with a null summary and with an empty summary
 * both expect a hidden summary view, and the selected index overrides the checked flag passed when
 * an item is made.
 */
package yo.host.ui.landscape.checked

import android.view.View
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import shared.lib.property.CheckedProperty
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class CheckedPropertyAdapterTest {
    @Test
    fun selectedIndexLeavesOneRowChecked() {
        val context = RuntimeEnvironment.getApplication()
        val items = listOf(CheckedProperty("Off", null, true), CheckedProperty("Daily", "Once a <b>day</b>"), CheckedProperty("Hourly", ""))
        val adapter = CheckedPropertyAdapter(context, R.layout.checked_property_view_layout, items)
        // Index 1 wins over the true given to "Off", so only the second row is expected checked.
        adapter.setSelectedIndex(1)
        val parent = FrameLayout(context)
        val rows = (0 until 3).map { adapter.getView(it, null, parent) }
        assertEquals(listOf(false, true, false), rows.map { it.findViewById<RadioButton>(R.id.radio).isChecked })
        assertEquals("Daily", rows[1].findViewById<TextView>(R.id.title).text.toString())
        // The summary markup is rendered, so the tags do not appear in the text.
        assertEquals("Once a day", rows[1].findViewById<TextView>(R.id.summary).text.toString())
        assertEquals(View.GONE, rows[0].findViewById<View>(R.id.summary).visibility)
        assertEquals(View.GONE, rows[2].findViewById<View>(R.id.summary).visibility)
        // The radio's left margin dimension is expected as the row's left padding.
        assertEquals(context.resources.getDimensionPixelSize(R.dimen.dialog_item_radio_left_margin), rows[0].paddingLeft)
    }
}
