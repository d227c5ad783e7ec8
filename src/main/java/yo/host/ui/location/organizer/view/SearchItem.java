package yo.host.ui.location.organizer.view;

/** A row of the location search panel. */
public abstract class SearchItem {
    public boolean isHome;
    public boolean loading;
}
