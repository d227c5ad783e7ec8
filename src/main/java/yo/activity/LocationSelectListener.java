package yo.activity;

/** Told which location the location search panel selected. */
public interface LocationSelectListener {
    void onLocationSelected(String locationId, boolean isHome);
}
