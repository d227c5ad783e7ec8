/*
 * Hosts MainFragment in the activity's content view and gives the fragment's search controller the
 * first chance at the back key.
 */
package yo.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher: shows the MainFragment. The intent's EXTRA_LANDSCAPE_ID extra names the landscape to show.
 */
public class MainActivity extends AppCompatActivity {
    public static final String EXTRA_LANDSCAPE_ID = "landscapeId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start; after recreation the fragment manager brings back the existing
        // fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new MainFragment()).commitNow();
        }
    }

    @Override
    public void onBackPressed() {
        MainFragment fragment = (MainFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        // When the controller does not handle back, or there is no fragment, the default back
        // runs.
        if (fragment == null || !fragment.getSearchController().onBackPressed()) super.onBackPressed();
    }
}
