package yo.host.config;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * The app's user options; onChange fires on each change. Premium comes from billing, which is a
 * stand-in here that always answers unpaid.
 */
public class AppOptions {
    public final Signal<Event> onChange = new Signal<>();
    private boolean myIsAdsAllowed = true;

    public boolean isAdsAllowed() {
        return myIsAdsAllowed;
    }

    public void setAdsAllowed(boolean value) {
        if (myIsAdsAllowed == value) {
            return;
        }
        myIsAdsAllowed = value;
        onChange.dispatch(Event.create());
    }

    public boolean isPremium() {
        return false;
    }
}
