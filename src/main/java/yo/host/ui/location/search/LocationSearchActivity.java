/*
 * Sends a query to the location server's search URL and lists each result's "value". Each result's
 * "geoname_id" is kept at the same index in myIds, and a tap returns that id. A place not yet in
 * LocationInfoCollection has its info downloaded first, and the id then comes from the downloaded
 * info. Each download task is held in a field: a newer search or selection cancels the older task,
 * superseded callbacks are ignored, and onDestroy cancels both tasks.
 */
package yo.host.ui.location.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.data.location.search.api.LocationSearchApi;
import rs.lib.mp.json.JsonDownloadTask;
import rs.lib.mp.locale.RsLocale;
import yo.app.R;
import yo.lib.model.server.LocationServer;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationInfoDownloadTask;
import yo.lib.mp.model.location.LocationInfoRequest;

/**
 * The full location search: lists the location server's results for the query (extra "query",
 * editable) and returns the chosen place's id as extraLocationId, once its info is loaded.
 */
public class LocationSearchActivity extends Activity {
    public static final String EXTRA_QUERY = "query";
    public static final String EXTRA_LOCATION_ID = "extraLocationId";

    /**
     * Index i here is the id of adapter row i. onSearchFinish clears and fills both lists
     * together.
     */
    private final List<String> myIds = new ArrayList<>();
    private ArrayAdapter<String> myAdapter;
    private TextView myStatus;
    private JsonDownloadTask mySearchTask;
    private LocationInfoDownloadTask myInfoTask;

    public static Intent createIntent(Context context, String query) {
        return new Intent(context, LocationSearchActivity.class).putExtra(EXTRA_QUERY, query);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_search_activity);
        myStatus = findViewById(R.id.search_status);
        myAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = findViewById(R.id.results);
        list.setAdapter(myAdapter);
        // position indexes myIds directly, because both lists are filled in the same loop.
        list.setOnItemClickListener((parent, view, position, id) -> select(myIds.get(position)));
        EditText field = findViewById(R.id.search_query);
        field.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            search(v.getText().toString().trim());
            return true;
        });
        String query = getIntent().getStringExtra(EXTRA_QUERY);
        // A missing or whitespace-only query leaves the field empty and starts no search.
        if (query != null && !query.trim().isEmpty()) {
            field.setText(query);
            search(query.trim());
        }
    }

    private void search(String query) {
        // An empty query keeps the current results and the task in flight.
        if (query.isEmpty()) return;
        // Cancelling the previous task makes sure that only the latest query fills the list.
        if (mySearchTask != null) mySearchTask.cancel();
        String lang = RsLocale.toServerLanguage(RsLocale.getLanguage());
        String url = LocationServer.geti().composeLocationSearchUrl(LocationSearchApi.DEFAULT_SOURCE, query, lang, 30, "search");
        myStatus.setText(RsLocale.get("Searching..."));
        JsonDownloadTask task = mySearchTask = new JsonDownloadTask(url);
        // The local task is captured so that onSearchFinish can tell whether it is still the
        // current search.
        task.onFinishCallback = e -> onSearchFinish(task, query);
        task.start();
    }

    private void onSearchFinish(JsonDownloadTask task, String query) {
        // A finish from a superseded or cancelled task is dropped without touching the list.
        if (task != mySearchTask || task.isCancelled()) return;
        mySearchTask = null;
        // Old results are cleared before the error check, so on failure the list is empty and the
        // status shows the message.
        myIds.clear();
        myAdapter.clear();
        if (task.getError() != null) {
            myStatus.setText(task.getError().getUserMessage());
            return;
        }
        try {
            // A non-array response, or an element without one of the keys, throws JSONException.
            // Rows added before the failing element stay listed.
            JSONArray array = new JSONArray(String.valueOf(task.getJson()));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                myIds.add(item.getString("geoname_id"));
                myAdapter.add(item.getString("value"));
            }
        } catch (JSONException e) {
            myStatus.setText(e.getMessage());
            return;
        }
        // An empty array shows the "Nothing was found" message with the query; otherwise the
        // status is cleared.
        myStatus.setText(myIds.isEmpty() ? RsLocale.format("Nothing was found for \"{0}\"", query) : "");
    }

    /** Loads the place's info if it is unknown, then returns its id. */
    private void select(String locationId) {
        // A place that is already known returns immediately, with no download.
        if (LocationInfoCollection.find(locationId) != null) {
            finishWithResult(locationId);
            return;
        }
        if (myInfoTask != null) myInfoTask.cancel();
        LocationInfoDownloadTask task = myInfoTask = new LocationInfoDownloadTask(new LocationInfoRequest(locationId));
        task.onFinishCallback = e -> {
            // The same stale check as onSearchFinish: only the latest uncancelled info task may
            // finish the activity.
            if (task != myInfoTask || task.isCancelled()) return;
            myInfoTask = null;
            // On error the activity stays open with the message, so the user can tap again or
            // search anew.
            if (task.getError() != null) myStatus.setText(task.getError().getUserMessage());
            else finishWithResult(task.getInfo().getId());
        };
        task.start();
    }

    private void finishWithResult(String locationId) {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_LOCATION_ID, locationId));
        finish();
    }

    @Override
    protected void onDestroy() {
        // The cancelled tasks' callbacks then fail their isCancelled checks and touch no views.
        if (mySearchTask != null) mySearchTask.cancel();
        if (myInfoTask != null) myInfoTask.cancel();
        super.onDestroy();
    }
}
