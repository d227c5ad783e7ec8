package yo.host.ui.location.organizer.view;

import android.view.View;

/** The menu button of a row was pressed; anchor is the button. */
public class PropsClickEvent {
    public final SearchItem item;
    public final View anchor;

    public PropsClickEvent(SearchItem item, View anchor) {
        this.item = item;
        this.anchor = anchor;
    }
}
