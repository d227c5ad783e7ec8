package yo.host.model;

import java.util.HashMap;
import java.util.Map;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * Stand-in for the remote config service: it answers the default values below until apply() hands it
 * fetched values, as a finished fetch would; then it is loaded and onChange is dispatched.
 */
public class RemoteConfig {
    public final Signal<Event> onChange = new Signal<>();
    public boolean loaded = false;
    private final Map<String, Object> myValues = new HashMap<>();

    public RemoteConfig() {
        myValues.put("job_controller_update_interval_minutes", 15);
        myValues.put("disable_job_controller_if_aggressive_background_download_allowed", false);
        myValues.put("show_weather_in_location_search", true);
    }

    public int getInt(String key) {
        return ((Number) myValues.get(key)).intValue();
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(myValues.get(key));
    }

    public void apply(Map<String, Object> values) {
        myValues.putAll(values);
        loaded = true;
        onChange.dispatch(new Event(Event.Companion.getGenericType()));
    }
}
