/*
 * Drives the location search of a real MainActivity under Robolectric, with search requests going
 * to a local stub server. setUp registers Paris, makes it the fixed home, records each selection
 * the controller reports and opens the search, so each test starts with the search shown and the
 * home row first. waitFor pumps the looper clock while real threads work, row forces a layout so
 * list rows exist, and pickMenuItem works through a row's popup menu. The tests cover server
 * suggestions, an empty result, retry after a network failure, location detection, the properties
 * screen and an activity result delivered after recreation.
 */
package yo.host.ui.location.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.StubServer;
import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.location.organizer.view.LocationItem;
import yo.host.ui.location.organizer.view.LocationSearchView;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.host.ui.location.search.LocationSearchActivity;
import yo.lib.model.server.YoServer;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationIds;

@RunWith(RobolectricTestRunner.class)
public class LocationSearchControllerTest {
    private StubServer myServer;
    private ActivityController<MainActivity> myActivityController;
    private MainActivity myActivity;
    private LocationSearchController myController;
    private final List<LocationSearchController.LocationSelection> mySelections = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        myServer = StubServer.start(0);
        YoServer.url = "http://127.0.0.1:" + myServer.getPort();
        // Paris must be in the static collection before the activity is built so the fixed home
        // can be named; the tests expect "Home: Paris".
        LocationInfoCollection.put(new LocationInfo("2988507", "Paris", "France", "PPLC", 48.85, 2.35, "Europe/Paris"));
        myActivityController = Robolectric.buildActivity(MainActivity.class).setup();
        myActivity = myActivityController.get();
        // Assumes the first fragment is MainFragment; otherwise setUp fails with a cast or index
        // error.
        MainFragment fragment = (MainFragment) myActivity.getSupportFragmentManager().getFragments().get(0);
        myController = fragment.getSearchController();
        Host.geti().getModel().getLocationManager().setFixedHomeId("2988507");
        // Selections are appended in the order reported, and the tests read the first one.
        myController.selectedEvent.add(mySelections::add);
        myActivity.findViewById(R.id.search_button).performClick();
        assertTrue(myController.isShown());
    }

    @After
    public void tearDown() {
        myServer.stop();
    }

    /**
     * Each round advances the looper clock by 100 ms, then sleeps 20 ms of real time so server
     * threads can answer. After 100 rounds, about 10 s on the looper clock, the assertion fails
     * with a message rather than hanging.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("condition not met", condition.getAsBoolean());
    }

    /**
     * getChildAt returns null when the container is empty, which lets a test wait until the search
     * view has been removed.
     */
    private LocationSearchView view() {
        return (LocationSearchView) ((ViewGroup) myActivity.findViewById(R.id.search_container)).getChildAt(0);
    }

    /**
     * Measuring and laying the list out at exactly 480 by 800 makes the RecyclerView bind holders
     * for the rows that fit; a position beyond them gives a null holder and a
     * NullPointerException.
     */
    private View row(int position) {
        RecyclerView list = myActivity.findViewById(R.id.items);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The home row is expected at index 0.
     */
    private String homeTitle() {
        return ((LocationItem) view().getItems().get(0)).title;
    }

    /**
     * setText triggers the field's text watchers as typing would, so each call starts a new query.
     */
    private void type(String text) {
        ((EditText) myActivity.findViewById(R.id.search_text)).setText(text);
    }

    @Test
    public void typedQueryShowsServerMatchesAndTappingOneSelectsIt() throws Exception {
        type("Lon");
        LocationSearchView view = view();
        // Server results come back flagged as suggestions, which tells them apart from locally
        // filtered rows.
        waitFor(() -> !view.getItems().isEmpty() && ((LocationItem) view.getItems().get(0)).isSuggestion);
        LocationItem first = (LocationItem) view.getItems().get(0);
        assertEquals("London, United Kingdom", first.title);

        // Tapping the row is expected to report the selection, store the place's info, hide the
        // controller and make the place the selected location.
        row(0).performClick();
        waitFor(() -> !mySelections.isEmpty());

        assertEquals("2643743", mySelections.get(0).locationId);
        assertNotNull(LocationInfoCollection.find("2643743"));
        assertTrue(!myController.isShown());
        assertEquals("2643743", Host.geti().getModel().getLocationManager().getSelectedId());

        // The old search view must be gone before the button opens a new one, or view() could
        // still return the old one.
        waitFor(() -> view() == null);
        myActivity.findViewById(R.id.search_button).performClick();
        assertEquals("Home: Paris", ((LocationItem) view().getItems().get(0)).title);
        // After the selection London is known locally, so "Lo" yields one plain row rather than a
        // server suggestion.
        type("Lo");
        assertEquals(1, view().getItems().size());
        LocationItem row = (LocationItem) view().getItems().get(0);
        assertEquals("London, United Kingdom", row.title);
        assertTrue(!row.isSuggestion);
    }

    @Test
    public void unknownQueryShowsNothingFoundAndShortTextFiltersLocally() throws Exception {
        // Four letters reach the server, and an unknown query ends in the message state with the
        // query quoted.
        type("Zzzq");
        waitFor(() -> view().getState() == LocationSearchView.STATE_MESSAGE);
        assertEquals("Nothing was found for \"Zzzq\"", ((TextView) myActivity.findViewById(R.id.message)).getText().toString());

        // Shortened to two letters, the view is expected back in the idle state with no items at
        // once, without waiting for the server.
        type("Zz");
        assertEquals(LocationSearchView.STATE_IDLE, view().getState());
        assertTrue(view().getItems().isEmpty());
    }

    @Test
    public void serverErrorShowsRetryWhichSearchesAgain() throws Exception {
        // The port is kept so the server can come back at the address that YoServer.url still
        // names.
        int port = myServer.getPort();
        // With the server down the query fails, and the view is expected to show its error state.
        myServer.stop();
        type("Lon");
        waitFor(() -> view().getState() == LocationSearchView.STATE_ERROR);
        // Restarting on the same port before the retry lets the second search reach the server.
        myServer = StubServer.start(port);
        myActivity.findViewById(R.id.retry_button).performClick();
        waitFor(() -> !view().getItems().isEmpty() && ((LocationItem) view().getItems().get(0)).isSuggestion);
    }

    /** The device is in London, with location access granted. */
    private void locateInLondon() {
        // Grants fine location, enables the network provider and sends it one fix at 51.5, -0.12,
        // the coordinates given to the London entry in homeSearchResultAfterRecreationSetsTheHome.
        shadowOf(myActivity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager manager = shadowOf((LocationManager) myActivity.getSystemService(Context.LOCATION_SERVICE));
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        manager.simulateLocation(fix);
    }

    /** Opens the row's menu and picks the item with the title. */
    private void pickMenuItem(int position, String title) {
        // The popup is read back as the app's latest popup window, whose content must be a
        // ListView of MenuItem entries. The match is clicked with position and id both i, and a
        // title with no match ends in an AssertionError.
        row(position).findViewById(R.id.menu_button).performClick();
        ListView menu = (ListView) shadowOf(myActivity.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void useCurrentLocationShowsTheDetectedHomeAndCloseSelectsTheHome() throws Exception {
        // Paris is selected first so that closing the search visibly changes the selection to the
        // home marker.
        Host.geti().getModel().getLocationManager().selectLocation("2988507");
        locateInLondon();
        // The home row's button starts location detection, and the home title is expected to
        // follow the detected place.
        row(0).findViewById(R.id.button).performClick();
        waitFor(() -> "Home: London".equals(homeTitle()));

        myActivity.findViewById(R.id.close_button).performClick();
        // Closing selects the home marker LocationIds.HOME, not the resolved place id.
        assertEquals(LocationIds.HOME, Host.geti().getModel().getLocationManager().getSelectedId());
    }

    @Test
    public void propertiesRenameAPlaceAndMakeItHome() throws Exception {
        LocationInfoCollection.put(new LocationInfo("2950159", "Berlin", "Germany", "PPLC", 52.52, 13.41, "Europe/Berlin"));
        // Back closes the search opened in setUp, so the list is rebuilt with Berlin once the
        // search is reopened.
        myActivity.onBackPressed();
        Host.geti().getModel().getLocationManager().selectLocation("2950159");
        myActivity.findViewById(R.id.search_button).performClick();
        // Berlin, now selected, is expected in the second row, after the home row.
        assertEquals("Berlin, Germany", ((LocationItem) view().getItems().get(1)).title);

        pickMenuItem(1, "Properties");
        ShadowActivity.IntentForResult started = shadowOf(myActivity).getNextStartedActivityForResult();
        // Robolectric only records the started intent, so the properties activity is built by hand
        // from it.
        LocationPropertiesActivity properties = Robolectric.buildActivity(LocationPropertiesActivity.class, started.intent).setup().get();
        EditText name = properties.findViewById(R.id.location_name);
        assertEquals("Berlin", name.getText().toString());
        name.setText("Spree");
        ((CheckBox) properties.findViewById(R.id.make_home)).setChecked(true);
        properties.findViewById(R.id.ok_button).performClick();
        // The result is handed back by hand, with the code and data that the properties activity
        // set.
        shadowOf(myActivity).receiveResult(started.intent, shadowOf(properties).getResultCode(), shadowOf(properties).getResultIntent());

        assertEquals("Home: Spree", homeTitle());
        // Making the renamed place home changes the resolved home id to Berlin's.
        assertEquals("2950159", Host.geti().getModel().getLocationManager().getResolvedHomeId());
    }

    @Test
    public void homeSearchResultAfterRecreationSetsTheHome() {
        // London is registered so that a result carrying only its id can be named.
        LocationInfoCollection.put(new LocationInfo("2643743", "London", "United Kingdom", "PPLC", 51.5, -0.12, "Europe/London"));
        pickMenuItem(0, "Change");
        ShadowActivity.IntentForResult started = shadowOf(myActivity).getNextStartedActivityForResult();
        // The activity is recreated between starting the search and getting its result. The result
        // goes to the new instance with the old request code, and the home is still expected to
        // change.
        myActivity = myActivityController.recreate().get();
        shadowOf(myActivity).callOnActivityResult(started.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(LocationSearchActivity.EXTRA_LOCATION_ID, "2643743"));

        assertEquals("2643743", Host.geti().getModel().getLocationManager().getResolvedHomeId());
        assertEquals("Home: London", homeTitle());
    }

    @Test
    public void selectingTheDetectedHomeRowOpensTheDetectedPlace() throws Exception {
        locateInLondon();
        // Tapping the home row's icon is expected to detect the location as well.
        row(0).findViewById(R.id.icon).performClick();
        waitFor(() -> "Home: London".equals(homeTitle()));

        row(0).performClick();
        yo.lib.mp.model.location.LocationManager manager = Host.geti().getModel().getLocationManager();
        // The selected id may be a marker, so it is resolved before it is compared with the
        // detected place's id.
        assertEquals("2643743", manager.resolveId(manager.getSelectedId()));
    }
}
