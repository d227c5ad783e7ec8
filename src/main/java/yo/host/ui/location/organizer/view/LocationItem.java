package yo.host.ui.location.organizer.view;

import yo.host.ui.location.organizer.weather.RecentWeather;

/** A location row: home, selected, recent, favorite or server suggestion. */
public class LocationItem extends SearchItem {
    public String locationId;
    public String title;
    public String subtitle;
    public int iconId;
    public boolean iconEnabled = true;
    public boolean showButton;
    public String buttonText;
    public int buttonIconId;
    public boolean showMenu;
    public boolean isFavorite;
    public boolean isSuggestion;
    public boolean draggable;
    public boolean swipeable;
    public RecentWeather weather;
    public boolean weatherLoading;
    public String time;

    /** The home row can't be deleted, nor a row without a location. */
    public boolean getCanDelete() {
        return !isHome && locationId != null;
    }

    @Override
    public String toString() {
        return "LocationItem[" + locationId + ", " + title + "]";
    }
}
