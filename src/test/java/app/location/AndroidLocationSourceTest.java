/*
 * Robolectric tests for AndroidLocationSource, using a shadow LocationManager with permissions
 * granted and the network and GPS providers on. One test feeds a fix while monitoring and checks
 * the callbacks and last location, a second start, and silence after dispose. The other checks
 * that a task created with a callback finishes only when a fix arrives, and that
 * onHighAccuracyChanged fires only when the count of high-accuracy requests moves between zero and
 * nonzero.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidLocationSourceTest {
    private Context myContext;
    private ShadowLocationManager myShadow;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        myContext = app;
        myShadow = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        myShadow.setLocationEnabled(true);
        myShadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        myShadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Each fix is stamped with the current time.
     */
    private static Location fix(String provider, double lat, double lon) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void monitoredFixReachesListenersAndLastLocation() {
        AndroidLocationSource source = new AndroidLocationSource(myContext);
        List<Location> received = new ArrayList<>();
        source.getLocationCallbacks().add(received::add);
        source.startMonitoring();

        myShadow.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 51.5, -0.12));
        // Fixes reach listeners through the main looper, so it is idled before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertEquals(51.5, source.getLastLocation().getLatitude(), 1e-9);
        // A second startMonitoring while already monitoring is expected to throw.
        assertThrows(IllegalStateException.class, source::startMonitoring);
        source.dispose();
        assertTrue(!source.isMonitoring());
        // After dispose a new fix must not reach the callback, so received stays at 1.
        myShadow.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 48.8, 2.35));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
    }

    @Test
    public void taskWithCallbackWaitsForAFixAndHighAccuracyIsCounted() {
        int[] changes = {0};
        AndroidLocationSource source = new AndroidLocationSource(myContext) {
            @Override
            protected void onHighAccuracyChanged() {
                changes[0]++;
            }
        };
        List<Location> received = new ArrayList<>();
        source.getLocationCallbacks().add(received::add);
        LocationRequestTask task = source.createTaskWithCallback();
        task.start();
        // The task stays open until a fix arrives.
        assertTrue(!task.isFinished());

        myShadow.simulateLocation(fix(LocationManager.GPS_PROVIDER, 40.7, -74.0));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(task.isSuccess());
        assertNotNull(task.getLocation());
        assertEquals(40.7, source.getLastLocation().getLatitude(), 1e-9);
        assertEquals(1, received.size());

        // The count steps 0→1, firing change 1; then 1→2 with no change; then 2→1 with still 1
        // change; then 1→0, firing change 2. A release below zero throws.
        source.requestHighAccuracy();
        source.requestHighAccuracy();
        source.releaseHighAccuracy();
        assertEquals(1, changes[0]);
        source.releaseHighAccuracy();
        assertEquals(2, changes[0]);
        assertThrows(IllegalStateException.class, source::releaseHighAccuracy);
    }
}
