/*
 * Runs a JSON download for one location and parses the answer into a LocationInfo. It stores the
 * info in LocationInfoCollection, then finishes the task. By default LocationServer composes the
 * url from the request's id. doStart and doCancel share myDownloadTask, so callbacks from a
 * replaced or cancelled download are ignored.
 */
package yo.lib.mp.model.location;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.RsError;
import rs.lib.mp.json.JsonDownloadTask;
import rs.lib.mp.task.Task;
import yo.lib.model.server.LocationServer;

/**
 * Downloads a location's info from the location info server and puts it in LocationInfoCollection.
 * manual marks a download the user asked for.
 */
public class LocationInfoDownloadTask extends Task {
    public final LocationInfoRequest request;
    public boolean manual;

    private final String myUrl;
    private JsonDownloadTask myDownloadTask;
    private LocationInfo myInfo;

    public LocationInfoDownloadTask(LocationInfoRequest request) {
        this(request, LocationServer.geti().composeLocationInfoUrl(request.locationId));
    }

    /** Downloads the info from url, which answers the location info object. */
    public LocationInfoDownloadTask(LocationInfoRequest request, String url) {
        this.request = request;
        myUrl = url;
    }

    public LocationInfo getInfo() {
        return myInfo;
    }

    @Override
    protected void doStart() {
        JsonDownloadTask task = myDownloadTask = new JsonDownloadTask(myUrl);
        task.onFinishCallback = e -> onDownloadFinish(task);
        task.start();
    }

    private void onDownloadFinish(JsonDownloadTask task) {
        // Stale callbacks, and callbacks that come after this task finished, are dropped.
        if (task != myDownloadTask || isFinished()) return;
        myDownloadTask = null;
        // A cancelled download ends quietly, without errorFinish.
        if (task.isCancelled()) return;
        if (task.getError() != null) {
            errorFinish(task.getError());
            return;
        }
        try {
            // String.valueOf turns a null answer into "null", which fails to parse and reports the
            // unreadable error.
            myInfo = LocationInfo.fromJson(new JSONObject(String.valueOf(task.getJson())));
        } catch (JSONException e) {
            errorFinish(new RsError("error", "Location info not readable", e.getMessage()));
            return;
        }
        // The info is stored before done(), so finish listeners can find it in the collection.
        LocationInfoCollection.put(myInfo);
        done();
    }

    @Override
    protected void doCancel() {
        JsonDownloadTask task = myDownloadTask;
        myDownloadTask = null;
        if (task != null) task.cancel();
    }
}
