package yo.host.ui.location.organizer;

import yo.host.ui.location.organizer.view.LocationItem;

/** A row menu choice: 0 change home, 1 delete, 2 properties, 3 set as home, 4 favorite. */
public class LocationMenuEvent {
    private final int myItemId;
    private final LocationItem myItem;

    public LocationMenuEvent(int itemId, LocationItem item) {
        myItemId = itemId;
        myItem = item;
    }

    public int getItemId() {
        return myItemId;
    }

    public LocationItem getItem() {
        return myItem;
    }
}
