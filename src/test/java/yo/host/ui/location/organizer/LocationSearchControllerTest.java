package yo.host.ui.location.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
import yo.lib.model.server.YoServer;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;

@RunWith(RobolectricTestRunner.class)
public class LocationSearchControllerTest {
    private StubServer myServer;
    private MainActivity myActivity;
    private LocationSearchController myController;
    private final List<LocationSearchController.LocationSelection> mySelections = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        myServer = StubServer.start(0);
        YoServer.url = "http://127.0.0.1:" + myServer.getPort();
        LocationInfoCollection.put(new LocationInfo("2988507", "Paris", "France", "PPLC", 48.85, 2.35, "Europe/Paris"));
        myActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment fragment = (MainFragment) myActivity.getSupportFragmentManager().getFragments().get(0);
        myController = fragment.getSearchController();
        Host.geti().getModel().getLocationManager().setFixedHomeId("2988507");
        myController.selectedEvent.add(mySelections::add);
        myActivity.findViewById(R.id.search_button).performClick();
        assertTrue(myController.isShown());
    }

    @After
    public void tearDown() {
        myServer.stop();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("condition not met", condition.getAsBoolean());
    }

    private LocationSearchView view() {
        return (LocationSearchView) ((ViewGroup) myActivity.findViewById(R.id.search_container)).getChildAt(0);
    }

    private void type(String text) {
        ((EditText) myActivity.findViewById(R.id.search_text)).setText(text);
    }

    @Test
    public void typedQueryShowsServerMatchesAndTappingOneSelectsIt() throws Exception {
        type("Lon");
        LocationSearchView view = view();
        waitFor(() -> !view.getItems().isEmpty() && ((LocationItem) view.getItems().get(0)).isSuggestion);
        LocationItem first = (LocationItem) view.getItems().get(0);
        assertEquals("London, United Kingdom", first.title);

        RecyclerView list = myActivity.findViewById(R.id.items);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> !mySelections.isEmpty());

        assertEquals("2643743", mySelections.get(0).locationId);
        assertNotNull(LocationInfoCollection.find("2643743"));
        assertTrue(!myController.isShown());
        assertEquals("2643743", Host.geti().getModel().getLocationManager().getSelectedId());

        waitFor(() -> view() == null);
        myActivity.findViewById(R.id.search_button).performClick();
        assertEquals("Home: Paris", ((LocationItem) view().getItems().get(0)).title);
        type("Lo");
        assertEquals(1, view().getItems().size());
        LocationItem row = (LocationItem) view().getItems().get(0);
        assertEquals("London, United Kingdom", row.title);
        assertTrue(!row.isSuggestion);
    }

    @Test
    public void unknownQueryShowsNothingFoundAndShortTextFiltersLocally() throws Exception {
        type("Zzzq");
        waitFor(() -> view().getState() == LocationSearchView.STATE_MESSAGE);
        assertEquals("Nothing was found for \"Zzzq\"", ((TextView) myActivity.findViewById(R.id.message)).getText().toString());

        type("Zz");
        assertEquals(LocationSearchView.STATE_IDLE, view().getState());
        assertTrue(view().getItems().isEmpty());
    }

    @Test
    public void serverErrorShowsRetryWhichSearchesAgain() throws Exception {
        int port = myServer.getPort();
        myServer.stop();
        type("Lon");
        waitFor(() -> view().getState() == LocationSearchView.STATE_ERROR);
        myServer = StubServer.start(port);
        myActivity.findViewById(R.id.retry_button).performClick();
        waitFor(() -> !view().getItems().isEmpty() && ((LocationItem) view().getItems().get(0)).isSuggestion);
    }

    @Test
    public void useCurrentLocationShowsTheDetectedHome() throws Exception {
        shadowOf(myActivity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager manager = shadowOf((LocationManager) myActivity.getSystemService(Context.LOCATION_SERVICE));
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        manager.simulateLocation(fix);

        RecyclerView list = myActivity.findViewById(R.id.items);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button).performClick();
        waitFor(() -> "Home: London".equals(((LocationItem) view().getItems().get(0)).title));
    }
}
