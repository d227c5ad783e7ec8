/*
 * Keeps per-location weather, the ids being loaded and the ids whose last load failed, all guarded
 * by the store's monitor. Downloads run one at a time on a single worker thread. load marks an id
 * as loading and queues a download unless one is already pending. doLoad stores the result or
 * records an error, clears the loading mark, and then dispatches outside the lock. invalidate
 * drops stored data but does not stop a load in flight.
 */
package yo.host.ui.location.organizer.weather;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rs.lib.event.CallbackList;
import rs.lib.mp.Logger;
import yo.host.model.WeatherStore;

/**
 * The current weather of the favorite locations, loaded from the weather server on a background
 * thread. onLoadFinish gets the location id, on that thread, after each load, successful or not.
 */
public class RecentWeatherStore {
    public final CallbackList<String> onLoadFinish = new CallbackList<>();

    private final Map<String, RecentWeather> myWeather = new HashMap<>();
    private final Set<String> myLoading = new HashSet<>();
    private final Set<String> myErrors = new HashSet<>();
    private ExecutorService myExecutor;

    public void start() {
        // The executor is created lazily. load calls this itself, so a load after dispose creates
        // a new executor.
        if (myExecutor == null) myExecutor = Executors.newSingleThreadExecutor();
    }

    public synchronized boolean isLoading(String locationId) {
        return myLoading.contains(locationId);
    }

    public synchronized boolean hasError(String locationId) {
        return myErrors.contains(locationId);
    }

    public synchronized RecentWeather getWeather(String locationId) {
        return myWeather.get(locationId);
    }

    /** Drops the stored weather and error of the location. */
    public synchronized void invalidate(String locationId) {
        myWeather.remove(locationId);
        myErrors.remove(locationId);
    }

    public synchronized void load(String locationId) {
        start();
        // Set.add returns false for an id already loading, so repeated calls during a load queue
        // nothing.
        if (!myLoading.add(locationId)) return;
        myExecutor.execute(() -> doLoad(locationId));
    }

    private void doLoad(String locationId) {
        RecentWeather weather = null;
        try {
            weather = RecentWeather.fromJson(WeatherStore.download(locationId, "current"));
        } catch (Exception e) {
            Logger.warn("RecentWeatherStore: load failed, " + locationId + ", " + e);
        }
        // The lock covers only the state updates, not the download, so the synchronized getters do
        // not wait on the network.
        synchronized (this) {
            myLoading.remove(locationId);
            if (weather == null) {
                myErrors.add(locationId);
            } else {
                myErrors.remove(locationId);
                myWeather.put(locationId, weather);
            }
        }
        // Dispatched on the worker thread, after the lock is released, so listeners that touch
        // views have to switch to the main thread.
        onLoadFinish.dispatch(locationId);
    }

    public synchronized void dispose() {
        // shutdownNow interrupts a running download and drops queued ones. Queued loads that never
        // started dispatch no onLoadFinish.
        if (myExecutor != null) myExecutor.shutdownNow();
        myExecutor = null;
    }
}
