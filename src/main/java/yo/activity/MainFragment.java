/*
 * Builds the stage in onCreateView: a surface view and renderer, the YoStage added to the
 * renderer's stage, its textures loaded, and then a landscape chosen; touch goes through
 * YoStageTouchController. Change events of the location manager and the weather store drive
 * showSelectedLocation and showWeather, which feed the selected place's time offset and weather
 * into the stage model. The search controller raises permission requests, menu actions and
 * selections, which the fragment routes to requestPermissions, the properties activity and the
 * location manager; activity results come back through onActivityResult. Listeners and the
 * rotation sensor are added in onCreateView and onResume, and removed in onDestroyView and
 * onPause.
 */
package yo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import app.activity.ActivityResultController;
import app.activity.PermissionCallback;
import app.model.location.weather.data.Weather;
import k.a.e0.SoundManager;
import lib.android.platform.util.PermissionUtil;
import rs.lib.mp.Logger;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.TaskGroup;
import rs.lib.pixi.PixiRendererImpl;
import yo.app.R;
import yo.host.Host;
import yo.host.ui.location.organizer.LocationSearchController;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.host.ui.location.search.LocationSearchActivity;
import yo.lib.gl.stage.YoGLSurfaceView;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.gl.stage.YoStageTouchController;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.mp.model.location.LocationIds;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;

/**
 * The main screen: the stage showing the landscape (MainActivity's EXTRA_LANDSCAPE_ID, or the stub sky
 * landscape), touch on it, and the location search panel opened into R.id.search_container.
 */
public class MainFragment extends Fragment implements LocationSelectListener {
    /**
     * Request codes that let the permission reply and the properties result be told apart in the
     * callbacks below.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    private static final int PROPERTIES_REQUEST_CODE = 2;

    private PixiRendererImpl myRenderer;
    private YoStage myYoStage;
    private YoStageTouchController myTouchController;
    private YoStageLandscapeSelectTask myLandscapeSelectTask;
    private LocationSearchController mySearchController;
    /**
     * Maps request codes to result listeners; onActivityResult asks it first and falls back to the
     * base class when it reports the result unclaimed.
     */
    private final ActivityResultController myResultController = new ActivityResultController();
    /**
     * Callback of the permission request waiting for its reply; a later request replaces it.
     */
    private PermissionCallback myPermissionCallback;
    /**
     * A location change, such as the detected home place arriving, refreshes the panel's home row, and
     * a new selection goes to the stage.
     */
    private final EventListener<Object> myLocationListener = e -> {
        // The panel's resume step is rerun only while the panel is shown.
        if (mySearchController.isShown()) mySearchController.onActivityResume();
        showSelectedLocation();
    };
    /** The place the stage shows; its weather, kept or newly loaded, goes to the stage model. */
    private String myStageLocationId;
    /**
     * The store reports the id of the place whose weather changed; other places' changes are
     * ignored.
     */
    private final EventListener<String> myWeatherListener = id -> {
        if (id.equals(myStageLocationId)) showWeather(id);
    };

    /** The device's rotation moves the stage's parallax: roll and pitch in degrees from the rotation at resume. */
    private final SensorEventListener myRotationListener = new SensorEventListener() {
        // Reused on every event: the 3x3 rotation matrix, and azimuth, pitch and roll in radians,
        // as SensorManager.getOrientation fills them.
        private final float[] myMatrix = new float[9];
        private final float[] myAngles = new float[3];

        @Override
        public void onSensorChanged(SensorEvent event) {
            SensorManager.getRotationMatrixFromVector(myMatrix, event.values);
            SensorManager.getOrientation(myMatrix, myAngles);
            // The first reading after resume becomes the rest pose; it is cloned because myAngles
            // is overwritten on each event, so holding still gives 0, 0.
            if (myRestAngles == null) myRestAngles = myAngles.clone();
            // Roll (index 2) then pitch (index 1): a roll from 0.10 to 0.30 rad from rest gives
            // about 11.5 degrees.
            myYoStage.setParallaxRotation((float) Math.toDegrees(myAngles[2] - myRestAngles[2]), (float) Math.toDegrees(myAngles[1] - myRestAngles[1]));
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    /**
     * Null until the first sensor event after a resume; onPause clears it so each resume takes a
     * fresh rest pose.
     */
    private float[] myRestAngles;

    /**
     * An empty query opens the search with a null query instead of the given text.
     */
    public static Intent createLocationSearchIntent(Activity activity, String query, boolean emptyQuery) {
        return LocationSearchActivity.createIntent(activity, emptyQuery ? null : query);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_fragment, container, false);
        Context context = requireContext();

        YoGLSurfaceView glView = new YoGLSurfaceView(context);
        ((ViewGroup) view.findViewById(R.id.stage_container)).addView(glView);
        // The renderer follows the view's layout size; its stage is shared through Host until
        // onDestroyView clears it.
        myRenderer = new PixiRendererImpl(glView);
        Host.geti().stage = myRenderer.stage;
        myYoStage = new YoStage(new MomentModel(), myRenderer, new SoundManager(context));
        myRenderer.stage.addChild(myYoStage);
        myYoStage.setParallaxEnabled(true);
        // init and the landscape wait for this load task's finish callback, not for onCreateView.
        TaskGroup loadTask = myYoStage.getTextureController().requestLoadTask();
        loadTask.onFinishCallback = e -> onTexturesLoaded(e.getTask().isSuccess());
        loadTask.start();
        myTouchController = new YoStageTouchController(myYoStage);
        myTouchController.start();

        mySearchController = new LocationSearchController(this);
        mySearchController.setListener(this);
        mySearchController.setActivityResultLauncher(myResultController);
        // Each permission is marked as requested through PermissionUtil before the system request,
        // and the callback waits for onRequestPermissionsResult.
        mySearchController.permissionRequestEvent.add(e -> {
            myPermissionCallback = e.callback;
            for (String permission : e.permissions) PermissionUtil.setRequested(requireContext(), permission);
            requestPermissions(e.permissions, PERMISSION_REQUEST_CODE);
        });
        // Action 9 opens the location's properties; what they changed goes back to the panel.
        mySearchController.menuEvent.add(e -> {
            if (e.id == 9) myResultController.startActivityForResult(PROPERTIES_REQUEST_CODE, this, LocationPropertiesActivity.createIntent(requireContext(), e.data));
        });
        // Only an OK result reaches the panel, and only while the panel is shown.
        myResultController.addListener(PROPERTIES_REQUEST_CODE, r -> {
            if (r.ok && mySearchController.isShown()) mySearchController.onLocationPropertiesFinish(r.data);
        });
        // A null id with isHome (the detected home, no id yet) selects the home.
        mySearchController.selectedEvent.add(e -> {
            if (e.locationId == null && e.isHome) onLocationSelected(null, true);
        });
        // After recreation the panel gets back the state it wrote in onSaveInstanceState.
        if (savedInstanceState != null) mySearchController.onRestoreInstanceState(savedInstanceState);
        Host.geti().getModel().getLocationManager().onChange.add(myLocationListener);
        Host.geti().getModel().getWeatherStore().onChange.add(myWeatherListener);
        // Shows the place selected at start; later changes come through myLocationListener.
        showSelectedLocation();
        view.findViewById(R.id.search_button).setOnClickListener(v -> mySearchController.open(false));
        return view;
    }

    private void onTexturesLoaded(boolean success) {
        // onDestroyView nulls myYoStage, so a load that finishes after the view is gone does
        // nothing.
        if (myYoStage == null) return;
        if (!success) {
            Logger.error("MainFragment, stage textures not loaded");
            return;
        }
        myYoStage.init();
        // The stub shows until a chosen landscape loads, and stays when none is chosen or its load fails.
        myYoStage.setStubLandscape();
        // The landscape id comes from the activity's launch intent.
        String landscapeId = requireActivity().getIntent().getStringExtra(MainActivity.EXTRA_LANDSCAPE_ID);
        if (landscapeId == null) return;
        // Kept so onDestroyView can cancel it while it still runs.
        myLandscapeSelectTask = new YoStageLandscapeSelectTask(myYoStage, landscapeId);
        myLandscapeSelectTask.start();
    }

    /**
     * A newly selected place gives the stage its local time and its kept weather, and its current
     * weather is loaded anew.
     */
    private void showSelectedLocation() {
        LocationManager locations = Host.geti().getModel().getLocationManager();
        // The selected id passes through resolveId before the lookup; a place not found leaves the
        // stage as it is.
        LocationInfo info = LocationInfoCollection.find(locations.resolveId(locations.getSelectedId()));
        // Reselecting the place already shown returns here, so repeated change events neither
        // reset the moment nor reload weather.
        if (info == null || info.getId().equals(myStageLocationId)) return;
        myStageLocationId = info.getId();
        MomentModel moment = myYoStage.getStageModel().momentModel;
        // Hours to ms: a zone of 5.5 gives 19800000, and -3.5 gives -12600000.
        moment.timeZoneOffsetMs = Math.round(info.getTimeZone() * 3600000d);
        // The offset is set before the moment goes live and onChange is dispatched, so its
        // listeners read the new place's offset.
        moment.momentController.goLive();
        moment.onChange.dispatch(null);
        // Weather the store already holds shows at once; the fresh load reaches the stage through
        // myWeatherListener when the store reports it.
        showWeather(myStageLocationId);
        Host.geti().getModel().getWeatherStore().load(myStageLocationId, "current", null);
    }

    private void showWeather(String locationId) {
        JSONObject json = Host.geti().getModel().getWeatherStore().get(locationId, "current");
        // With nothing held, an empty Weather replaces the previous place's weather instead of
        // leaving it on the stage.
        myYoStage.getStageModel().setWeather(json == null ? new Weather() : Weather.fromJson(json));
    }

    public YoStageTouchController getTouchController() {
        return myTouchController;
    }

    public LocationSearchController getSearchController() {
        return mySearchController;
    }

    @Override
    public void onLocationSelected(String locationId, boolean isHome) {
        // A home choice selects LocationIds.HOME whatever locationId is; the stage follows through
        // myLocationListener.
        Host.geti().getModel().getLocationManager().selectLocation(isHome ? LocationIds.HOME : locationId);
    }

    /**
     * The full search activity covers the screen: the stage stops its inertia.
     */
    public void beforeLocationSearch() {
        myTouchController.stop();
    }

    /**
     * A search for the home location came back: the app shows the home.
     */
    public void afterLocationSearch() {
        onLocationSelected(LocationIds.HOME, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Recreated while the full search was open: the panel opens again and takes its result.
        if (requestCode == ActivityResultController.LAUNCH_REQUEST_CODE && !mySearchController.isShown()) {
            // The panel is opened first so it exists to take the result; RESULT_OK marks success.
            mySearchController.open(false);
            mySearchController.onLocationSearchResult(resultCode == Activity.RESULT_OK, data);
        } else if (!myResultController.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Replies to other request codes, or with no callback waiting, are dropped.
        if (requestCode != PERMISSION_REQUEST_CODE || myPermissionCallback == null) return;
        PermissionCallback callback = myPermissionCallback;
        // Cleared before the call, so a callback that starts a new request keeps the new callback
        // instead of having it wiped.
        myPermissionCallback = null;
        callback.onResult(grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mySearchController.isShown()) mySearchController.onActivityResume();
        SensorManager sensors = (SensorManager) requireContext().getSystemService(Context.SENSOR_SERVICE);
        // Game-rate rotation updates while resumed; onPause unregisters them.
        sensors.registerListener(myRotationListener, sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onPause() {
        ((SensorManager) requireContext().getSystemService(Context.SENSOR_SERVICE)).unregisterListener(myRotationListener);
        // The next resume takes a new rest pose instead of measuring from the old one.
        myRestAngles = null;
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written into the same bundle that onCreateView gives back to the panel after recreation.
        mySearchController.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a shown panel is told of the change.
        if (mySearchController.isShown()) mySearchController.onConfigurationChanged();
    }

    @Override
    public void onStop() {
        // Touch motion stops once the fragment is no longer visible.
        myTouchController.stop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Listeners go first so no location or weather event reaches the disposed stage; the
        // sensor is already off from onPause.
        Host.geti().getModel().getLocationManager().onChange.remove(myLocationListener);
        Host.geti().getModel().getWeatherStore().onChange.remove(myWeatherListener);
        mySearchController.onDestroy();
        myTouchController.dispose();
        // A running landscape task is cancelled before the stage it works on is disposed.
        if (myLandscapeSelectTask != null && myLandscapeSelectTask.isRunning()) myLandscapeSelectTask.cancel();
        myYoStage.dispose();
        // Null makes a late onTexturesLoaded return without touching the disposed stage.
        myYoStage = null;
        Host.geti().stage = null;
        super.onDestroyView();
    }
}
