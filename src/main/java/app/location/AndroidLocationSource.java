/*
 * Turns LocationManager callbacks into LocationSource events and tasks. Monitoring registers one
 * listener on the chosen providers, passes every fix to dispatchLocation, and restarts when high
 * accuracy changes. Each request task first takes the newest last-known fix of any enabled
 * provider; if there is none, it listens on its own until the first fix arrives. Running request
 * tasks are kept in a list so that dispose can cancel them. A missing permission becomes a
 * "permission" error.
 */
package app.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.RsError;

/**
 * The device location from android.location.LocationManager: while monitoring, the network
 * provider's fixes, and the GPS ones too while high accuracy is requested.
 */
public class AndroidLocationSource extends LocationSource {
    /**
     * Monitoring fixes come at most once a minute and only after 100 m of movement.
     */
    private static final long MIN_TIME_MS = 60000L;
    private static final float MIN_DISTANCE_M = 100f;

    private final LocationManager myManager;
    /**
     * A RequestTask is added here when it starts and removed when it finishes.
     */
    private final List<LocationRequestTask> myTasks = new ArrayList<>();

    private final LocationListener myListener = new SimpleListener() {
        @Override
        public void onLocationChanged(Location location) {
            dispatchLocation(location);
        }
    };

    public AndroidLocationSource(Context context) {
        myManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The enabled providers: the network one, and GPS when high accuracy is on. */
    private List<String> providers(boolean highAccuracy) {
        List<String> result = new ArrayList<>();
        if (myManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) result.add(LocationManager.NETWORK_PROVIDER);
        // GPS is also taken when the network provider is off, so low accuracy still gets a source.
        // For example, network off and GPS on gives [gps], and both off gives an empty list.
        if ((highAccuracy || result.isEmpty()) && myManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            result.add(LocationManager.GPS_PROVIDER);
        }
        return result;
    }

    @Override
    protected LocationRequestTask createTask() {
        return new RequestTask();
    }

    @Override
    protected void onStart() {
        try {
            for (String provider : providers(hasHighAccuracyRequests())) {
                // One listener serves all providers, with callbacks on the main thread. When no
                // provider is enabled, nothing is registered and no error is reported.
                myManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, myListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            dispatchError(new RsError("permission", "Location permission not granted", e.getMessage()));
        }
    }

    @Override
    protected void onStop() {
        // removeUpdates drops the listener from every provider at once.
        myManager.removeUpdates(myListener);
    }

    @Override
    protected void onHighAccuracyChanged() {
        // A restart picks the providers again for the new setting; when not monitoring, nothing
        // must start.
        if (!isMonitoring()) return;
        onStop();
        onStart();
    }

    /** Cancels the running requests before dispose. */
    @Override
    protected void onDispose() {
        // Iterates over a copy because doFinish removes tasks from myTasks.
        for (LocationRequestTask task : new ArrayList<>(myTasks)) {
            task.cancel();
        }
    }

    /** Finishes with the newest last-known fix, or else with the first fix of a provider. */
    private class RequestTask extends LocationRequestTask {
        private final LocationListener myRequestListener = new SimpleListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Removing the listener from every provider keeps a second provider's fix from
                // finishing the task again.
                myManager.removeUpdates(this);
                finishWithLocation(location);
            }
        };

        @Override
        protected void doStart() {
            // Registered before any early finish, so dispose can reach the task while it waits for
            // a fix.
            myTasks.add(this);
            try {
                Location best = null;
                // All enabled providers count here, not just network and GPS. Of two fixes timed
                // 1000 and 2000, the one at 2000 wins.
                for (String provider : myManager.getProviders(true)) {
                    Location location = myManager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
                }
                if (best != null) {
                    finishWithLocation(best);
                    return;
                }
                List<String> providers = providers(true);
                if (providers.isEmpty()) {
                    errorFinish(new RsError("locationDisabled", "Location services are off"));
                    return;
                }
                for (String provider : providers) {
                    // Zero time and distance ask for the first fix as soon as any provider has
                    // one.
                    myManager.requestLocationUpdates(provider, 0, 0, myRequestListener, Looper.getMainLooper());
                }
            } catch (SecurityException e) {
                errorFinish(new RsError("permission", "Location permission not granted", e.getMessage()));
            }
        }

        @Override
        protected void doCancel() {
            myManager.removeUpdates(myRequestListener);
        }

        @Override
        protected void doFinish(rs.lib.mp.task.TaskEvent e) {
            myTasks.remove(this);
        }
    }

    /**
     * Empty bodies for the callbacks other than onLocationChanged, so each listener above
     * overrides only that one.
     */
    private abstract static class SimpleListener implements LocationListener {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
