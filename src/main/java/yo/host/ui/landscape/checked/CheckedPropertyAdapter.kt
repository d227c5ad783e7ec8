/*
 * Binds a list of CheckedProperty items to single-choice rows, each with a title, an optional HTML
 * summary and a radio button. setSelectedIndex writes the checked flag into the shared item
 * objects and then asks the list to redraw, so getView reads the new state. Rows are reused
 * through convertView whenever the list supplies one.
 */
package yo.host.ui.landscape.checked

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RadioButton
import android.widget.TextView

import shared.lib.property.CheckedProperty

import yo.app.R

class CheckedPropertyAdapter(context: Context, resource: Int, private val myItems: List<CheckedProperty>) :
    ArrayAdapter<CheckedProperty>(context, resource, myItems) {

    /**
     * Each item is checked only when its position equals index, so at most one stays checked; an
     * out-of-range index such as -1 unchecks all of them.
     */
    fun setSelectedIndex(index: Int) {
        for (i in myItems.indices) myItems[i].checked = i == index
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null) {
            val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = layoutInflater.inflate(R.layout.checked_property_view_layout, parent, false)
        }
        // Padding is set on every bind, so fresh and recycled rows get the same values.
        val start = context.resources.getDimensionPixelSize(R.dimen.dialog_item_radio_left_margin)
        val end = context.resources.getDimensionPixelSize(R.dimen.triple_content_margin)
        val vertical = context.resources.getDimensionPixelSize(R.dimen.half_content_margin)
        view!!.setPadding(start, vertical, end, vertical)
        val property = checkNotNull(getItem(position))
        val titleView = view.findViewById<TextView>(R.id.title)
        titleView.text = property.title
        // A null summary becomes empty, and the summary view is then hidden at the visibility step
        // below.
        val summary = property.summary ?: ""
        val summaryView = view.findViewById<TextView>(R.id.summary)
        summaryView.text = Html.fromHtml(summary)
        summaryView.visibility = if (summary.isEmpty()) View.GONE else View.VISIBLE

        val radio = view.findViewById<RadioButton>(R.id.radio)
        radio.isChecked = property.checked
        // With the radio neither clickable nor focusable, taps go to the row itself, and the radio
        // only mirrors the checked flag.
        radio.isClickable = false
        radio.isFocusable = false
        view.tag = property

        return view
    }
}
