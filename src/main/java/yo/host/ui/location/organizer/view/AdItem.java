package yo.host.ui.location.organizer.view;

/**
 * Stand-in for the ad row: ad services are not part of this build, so the row shows a plain "Ad"
 * placeholder whatever its ad unit.
 */
public class AdItem extends SearchItem {
    public AdItem(String adUnitId) {
    }
}
