package yo.host.ui.location.organizer.view;

/**
 * Stand-in for the ad row: ad services are not part of this build, so the row shows a plain "Ad"
 * placeholder for its ad unit.
 */
public class AdItem extends SearchItem {
    public final String adUnitId;

    public AdItem(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
