package yo.lib.mp.model.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rs.lib.event.CallbackList;
import yo.host.geo.GeoLocationMonitor;
import yo.host.geo.GeoLocationRequestTask;

/**
 * The app's locations: the selected one, the recents (favorites first, in their own order), the home
 * (a fixed id, or the detected place when geo location is on). Kept in the preferences with the infos
 * of the listed places.
 */
public class LocationManager {

    /** Tells where a location moved in the recents list. */
    public interface MoveCallback {
        void onMove(int position, int targetPosition, String locationId);
    }

    private static final long GEO_TIMEOUT_MS = 60000L;

    public final CallbackList<Object> onChange = new CallbackList<>();

    private final Context myContext;
    private final SharedPreferences myPrefs;
    private final List<String> myRecentIds = new ArrayList<>();
    private final Set<String> myFavoriteIds = new HashSet<>();
    private String mySelectedId;
    private String myFixedHomeId;
    private String myGeoLocationId;
    private boolean myIsGeoLocationEnabled;
    private GeoLocationMonitor myGeoLocationMonitor;
    private GeoLocationRequestTask myGeoTask;

    public LocationManager(Context context) {
        myContext = context;
        myPrefs = context.getSharedPreferences("locations", Context.MODE_PRIVATE);
        load();
    }

    public String getSelectedId() {
        return mySelectedId;
    }

    /**
     * Makes the location the selected one and lists it in the recents (home is never listed). While
     * there is no home, the first selected location becomes the fixed home.
     */
    public void selectLocation(String id) {
        id = homeOrId(id);
        mySelectedId = id;
        if (getResolvedHomeId() == null && !LocationIds.HOME.equals(id)) myFixedHomeId = id;
        if (!LocationIds.HOME.equals(id) && !myRecentIds.contains(id)) {
            myRecentIds.add(countFavorites(), id);
        }
        save();
        onChange.dispatch(null);
    }

    private static String homeOrId(String id) {
        return id == null ? LocationIds.HOME : LocationIds.HOME.equals(id) ? id : LocationIds.normalize(id);
    }

    public List<String> getRecentIds() {
        return new ArrayList<>(myRecentIds);
    }

    public boolean hasLocation(String id) {
        id = LocationIds.normalize(id);
        return myRecentIds.contains(id) || id.equals(getResolvedHomeId());
    }

    public boolean isFavorite(String id) {
        return myFavoriteIds.contains(LocationIds.normalize(id));
    }

    public void removeRecent(String id) {
        id = LocationIds.normalize(id);
        myRecentIds.remove(id);
        myFavoriteIds.remove(id);
        save();
    }

    /**
     * A new favorite goes to the end of the favorites, a former one to the top of the other recents.
     * The callback gets the old and the new index.
     */
    public void setFavorite(String id, boolean value, MoveCallback callback) {
        id = LocationIds.normalize(id);
        int position = myRecentIds.indexOf(id);
        myRecentIds.remove(id);
        if (value) myFavoriteIds.add(id);
        else myFavoriteIds.remove(id);
        myRecentIds.add(countFavorites(), id);
        save();
        if (callback != null) callback.onMove(position, myRecentIds.indexOf(id), id);
    }

    public void moveFavoriteToTop(String id, MoveCallback callback) {
        id = LocationIds.normalize(id);
        int position = myRecentIds.indexOf(id);
        myRecentIds.remove(id);
        myRecentIds.add(0, id);
        save();
        if (callback != null) callback.onMove(position, 0, id);
    }

    /** Puts the location at the index the target location has. */
    public void moveFavorite(String id, String targetId) {
        id = LocationIds.normalize(id);
        int target = myRecentIds.indexOf(LocationIds.normalize(targetId));
        if (target == -1 || !myRecentIds.remove(id)) return;
        myRecentIds.add(target, id);
        save();
    }

    private int countFavorites() {
        int n = 0;
        for (String id : myRecentIds) {
            if (myFavoriteIds.contains(id)) n++;
        }
        return n;
    }

    public boolean isGeoLocationEnabled() {
        return myIsGeoLocationEnabled;
    }

    public void setGeoLocationEnabled(boolean value) {
        myIsGeoLocationEnabled = value;
        save();
    }

    public void setFixedHomeId(String id) {
        myFixedHomeId = LocationIds.normalize(id);
        save();
    }

    public String getGeoLocationId() {
        return myGeoLocationId;
    }

    /** The detected place: its info is kept and it becomes the home while geo location is on. */
    public void setGeoLocationInfo(LocationInfo info) {
        LocationInfoCollection.put(info);
        myGeoLocationId = info.getId();
        save();
    }

    /** Gives the place a name of the user's own, which its rows show and the preferences keep. */
    public void renameLocation(String id, String name) {
        LocationInfoCollection.get(id).setName(name);
        save();
    }

    /** "#home" gives the home's id (null when none), other ids their normalized form. */
    public String resolveId(String id) {
        if (LocationIds.HOME.equals(id)) {
            return myIsGeoLocationEnabled && myGeoLocationId != null ? myGeoLocationId : myFixedHomeId;
        }
        return LocationIds.normalize(id);
    }

    public String getResolvedHomeId() {
        return resolveId(LocationIds.HOME);
    }

    public HomeLocation getHome() {
        String id = getResolvedHomeId();
        return id == null ? null : new HomeLocation(id);
    }

    public GeoLocationMonitor getGeoLocationMonitor() {
        if (myGeoLocationMonitor == null) myGeoLocationMonitor = new GeoLocationMonitor(myContext);
        return myGeoLocationMonitor;
    }

    /** Stores the changes; with geo location on, the place at the device location is looked up. */
    public void apply() {
        save();
        if (myIsGeoLocationEnabled && myGeoTask == null) {
            GeoLocationRequestTask task = myGeoTask = new GeoLocationRequestTask(getGeoLocationMonitor());
            task.timeoutMs = GEO_TIMEOUT_MS;
            task.onFinishCallback = e -> onGeoTaskFinish(task);
            task.start();
        }
    }

    private void onGeoTaskFinish(GeoLocationRequestTask task) {
        myGeoTask = null;
        if (task.info == null || !myIsGeoLocationEnabled) return;
        setGeoLocationInfo(task.info);
        invalidate();
    }

    /** Tells the listeners that the locations changed. */
    public void invalidate() {
        onChange.dispatch(null);
    }

    private void load() {
        myRecentIds.addAll(split(myPrefs.getString("recents", "")));
        myFavoriteIds.addAll(split(myPrefs.getString("favorites", "")));
        mySelectedId = myPrefs.getString("selected", LocationIds.HOME);
        myFixedHomeId = myPrefs.getString("fixedHome", null);
        myGeoLocationId = myPrefs.getString("geoId", null);
        myIsGeoLocationEnabled = myPrefs.getBoolean("geoEnabled", false);
        try {
            JSONArray infos = new JSONArray(myPrefs.getString("infos", "[]"));
            for (int i = 0; i < infos.length(); i++) {
                LocationInfoCollection.put(LocationInfo.fromJson(infos.getJSONObject(i)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("locations: bad infos", e);
        }
    }

    private static List<String> split(String s) {
        return s.isEmpty() ? new ArrayList<>() : Arrays.asList(s.split(","));
    }

    private void save() {
        JSONArray infos = new JSONArray();
        Set<String> ids = new HashSet<>(myRecentIds);
        ids.add(mySelectedId);
        ids.add(myFixedHomeId);
        ids.add(myGeoLocationId);
        for (String id : ids) {
            LocationInfo info = LocationInfoCollection.find(id);
            if (info != null) infos.put(info.toJson());
        }
        myPrefs.edit()
                .putString("recents", TextUtils.join(",", myRecentIds))
                .putString("favorites", TextUtils.join(",", myFavoriteIds))
                .putString("selected", mySelectedId)
                .putString("fixedHome", myFixedHomeId)
                .putString("geoId", myGeoLocationId)
                .putBoolean("geoEnabled", myIsGeoLocationEnabled)
                .putString("infos", infos.toString())
                .apply();
    }
}
