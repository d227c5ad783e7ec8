/*
 * Keeps the widget list in memory and writes the whole list back as a string set after each
 * change, and load() rebuilds memory from that set. The set has no order, so widgets can come back
 * from load() in a different order than they were added.
 */
package yo.host.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rs.lib.mp.event.Signal;

/**
 * The widgets of the app, kept in the preferences as "id|locationId|widgetType" entries.
 * onChange is dispatched after every change.
 */
public class WidgetRepository {
    public final Signal<Object> onChange = new Signal<>();
    private final List<WidgetInfo> myWidgets = new ArrayList<>();
    private final SharedPreferences myPrefs;

    public WidgetRepository(Context context) {
        myPrefs = context.getSharedPreferences("widgets", Context.MODE_PRIVATE);
    }

    public void load() {
        myWidgets.clear();
        for (String s : myPrefs.getStringSet("widgets", new HashSet<>())) {
            // The limit of 3 splits an entry into at most three parts. For example, "5|home|3"
            // gives id 5, location "home" and type 3. A non-numeric id or type throws.
            String[] parts = s.split("\\|", 3);
            myWidgets.add(new WidgetInfo(Integer.parseInt(parts[0]), parts[1], Integer.parseInt(parts[2])));
        }
    }

    public List<WidgetInfo> getWidgets() {
        // Callers get a read-only snapshot, and later changes do not show up in it.
        return Collections.unmodifiableList(new ArrayList<>(myWidgets));
    }

    /**
     * Adds the widget, replacing the one with the same id.
     */
    public void add(WidgetInfo info) {
        // Removing first keeps each id unique. A replaced widget moves to the end of the list.
        removeById(info.id);
        myWidgets.add(info);
        save();
    }

    public void remove(int id) {
        // An unknown id neither saves nor dispatches onChange.
        if (removeById(id)) save();
    }

    private boolean removeById(int id) {
        for (int i = 0; i < myWidgets.size(); i++) {
            if (myWidgets.get(i).id == id) {
                myWidgets.remove(i);
                return true;
            }
        }
        return false;
    }

    private void save() {
        Set<String> set = new HashSet<>();
        // Entries are unique because ids are unique, so no widget is lost by the set.
        for (WidgetInfo w : myWidgets) set.add(w.id + "|" + w.locationId + "|" + w.widgetType);
        myPrefs.edit().putStringSet("widgets", set).apply();
        onChange.dispatch(null);
    }
}
