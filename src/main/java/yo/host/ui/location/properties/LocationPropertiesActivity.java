/*
 * Resolves the passed id through the LocationManager to a LocationInfo. It shows the info's name
 * in an editable field next to a home check box. On OK, the rename and the home change go to the
 * manager before RESULT_OK returns with the id and both flags. When no info is found, the activity
 * finishes at once without setting a result. When the caller marks the place as home, the box
 * starts checked and disabled.
 */
package yo.host.ui.location.properties;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import yo.app.R;
import yo.host.Host;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;

/**
 * A location's properties (extra_location_id, "#home" for the home; extra_is_home): its name, which
 * the user can change, and "Set as Home". OK returns the place's id, whether the home changed and
 * whether it was renamed; back cancels.
 */
public class LocationPropertiesActivity extends Activity {
    public static final String EXTRA_LOCATION_ID = "extra_location_id";
    public static final String EXTRA_IS_HOME = "extra_is_home";
    public static final String EXTRA_HOME_CHANGED = "exta_location_changed";
    public static final String EXTRA_RENAMED = "extra_location_renamed";

    private LocationManager myManager;
    private LocationInfo myInfo;
    private EditText myName;
    private CheckBox myHome;

    public static Intent createIntent(Context context, Bundle data) {
        return new Intent(context, LocationPropertiesActivity.class).putExtras(data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_properties_activity);
        myManager = Host.geti().getModel().getLocationManager();
        // The extra goes through resolveId before the lookup, so the info found is the one for the
        // resolved id.
        myInfo = LocationInfoCollection.get(myManager.resolveId(getIntent().getStringExtra(EXTRA_LOCATION_ID)));
        if (myInfo == null) {
            // A home not known yet has no properties.
            finish();
            return;
        }
        myName = findViewById(R.id.location_name);
        myName.setText(myInfo.getName());
        myHome = findViewById(R.id.make_home);
        myHome.setChecked(getIntent().getBooleanExtra(EXTRA_IS_HOME, false));
        myHome.setEnabled(!myHome.isChecked());
        findViewById(R.id.ok_button).setOnClickListener(v -> onOk());
    }

    private void onOk() {
        String name = myName.getText().toString().trim();
        // Blank names and unchanged names are ignored. For example, "  Paris " trims to "Paris",
        // which equals the current "Paris", so nothing is renamed.
        boolean renamed = !name.isEmpty() && !name.equals(myInfo.getName());
        if (renamed) myManager.renameLocation(myInfo.getId(), name);
        // The box is enabled only if the place was not home at start, so a place that was already
        // home never reports a home change.
        boolean homeChanged = myHome.isEnabled() && myHome.isChecked();
        if (homeChanged) {
            myManager.setFixedHomeId(myInfo.getId());
            // Fixing the home to this place also turns geolocation off.
            myManager.setGeoLocationEnabled(false);
        }
        // Returns the resolved id from the LocationInfo, not the raw extra.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_LOCATION_ID, myInfo.getId())
                .putExtra(EXTRA_HOME_CHANGED, homeChanged).putExtra(EXTRA_RENAMED, renamed));
        finish();
    }
}
