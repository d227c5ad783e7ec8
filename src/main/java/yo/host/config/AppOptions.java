package yo.host.config;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * The app's user options. Premium comes from billing; billing is a stand-in here and answers
 * unpaid, so isPremium() stays false unless a purchase is set. onChange fires on each change.
 */
public class AppOptions {
    public final Signal<Event> onChange = new Signal<>();
    private boolean myIsAdsAllowed = true;
    private boolean myIsPremium = false;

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
        return myIsPremium;
    }

    public void setPremium(boolean value) {
        if (myIsPremium == value) {
            return;
        }
        myIsPremium = value;
        onChange.dispatch(Event.create());
    }
}
