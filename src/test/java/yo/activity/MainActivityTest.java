/*
 * Robolectric tests of MainActivity. The first checks the stage, its default sky landscape, the
 * loaded model, and that the search button opens a panel in the search container. The second runs
 * against a StubServer: select() types a query, taps the first server suggestion, waits for the
 * panel to close and checks the stage's time-zone offset. The test then checks each place's
 * weather, which weather survives a restart with the server down, and the default weather for a
 * place the server has none for. waitFor advances the looper clock in 100 ms steps.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import stubs.StubServer;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.location.organizer.view.LocationItem;
import yo.host.ui.location.organizer.view.LocationSearchView;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.SkyLandscape;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.server.YoServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsStageAndSearchContainer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        YoStage stage = (YoStage) Host.geti().stage.getChildAt(0);
        assertNotNull(stage);
        assertSame(Host.geti().stage, stage.getStage());
        // With no landscape chosen, the stage shows a SkyLandscape.
        assertTrue(stage.getLandscape() instanceof SkyLandscape);
        assertTrue(Host.geti().isModelLoaded());

        ViewGroup searchContainer = activity.findViewById(R.id.search_container);
        // The search panel is added only when the search button is tapped.
        assertEquals(0, searchContainer.getChildCount());
        activity.findViewById(R.id.search_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, searchContainer.getChildCount());
    }

    @Test
    public void selectedPlaceGivesTheStageItsLocalTimeAndWeather() throws Exception {
        StubServer server = StubServer.start(0);
        YoServer.url = "http://127.0.0.1:" + server.getPort();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        select(controller.get(), "Lon", "Europe/London");
        // London's weather is overcast with no precipitation. New York's below has rain.
        waitFor(() -> stageModel().getWeather().sky.isOvercast());
        assertNull(stageModel().getWeather().precipitation);
        select(controller.get(), "New", "America/New_York");
        waitFor(() -> "rain".equals(stageModel().getWeather().precipitation));

        // A restart shows the selected place's time and kept weather from the start, the server down.
        controller.pause().stop().destroy();
        server.stop();
        new Host(controller.get().getApplication()).start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertOffset("America/New_York");
        assertEquals("rain", stageModel().getWeather().precipitation);

        // The server has no weather for Sydney: the stage's default weather.
        server = StubServer.start(0);
        YoServer.url = "http://127.0.0.1:" + server.getPort();
        select(activity, "Syd", "Australia/Sydney");
        // The server has no weather for Sydney, so the stage shows clear sky and no precipitation.
        assertNull(stageModel().getWeather().precipitation);
        assertEquals("clear", stageModel().getWeather().sky.clouds);
        server.stop();
    }

    private static YoStageModel stageModel() {
        return ((YoStage) Host.geti().stage.getChildAt(0)).getStageModel();
    }

    private static void assertOffset(String timeZone) {
        // The offset is taken at the current moment, so daylight saving in effect now is counted
        // on both sides.
        assertEquals(TimeZone.getTimeZone(timeZone).getOffset(System.currentTimeMillis()), stageModel().momentModel.timeZoneOffsetMs);
    }

    /** Types the query in the location panel, taps the first server suggestion and sees its time zone on the stage. */
    private static void select(MainActivity activity, String query, String timeZone) throws InterruptedException {
        activity.findViewById(R.id.search_button).performClick();
        ((EditText) activity.findViewById(R.id.search_text)).setText(query);
        LocationSearchView view = (LocationSearchView) ((ViewGroup) activity.findViewById(R.id.search_container)).getChildAt(0);
        // Local items may be listed first, so the wait lasts until the first item is a server
        // suggestion.
        waitFor(() -> !view.getItems().isEmpty() && ((LocationItem) view.getItems().get(0)).isSuggestion);
        RecyclerView list = activity.findViewById(R.id.items);
        // The list is laid out 480×800 so the first row has a view holder to tap.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Picking a place closes the panel, emptying the container.
        waitFor(() -> ((ViewGroup) activity.findViewById(R.id.search_container)).getChildCount() == 0);
        assertOffset(timeZone);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds, each advancing the main looper 100 ms and sleeping 20 ms for
        // background work. The assertion fails if the condition is still false.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("condition not met", condition.getAsBoolean());
    }
}
