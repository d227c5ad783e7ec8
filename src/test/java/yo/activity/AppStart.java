/*
 * Each run idles the main looper in 10 ms steps until its screen has content, or gives up quietly
 * after about 10 s, and then prints what is shown.
 */
package yo.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import comments.ui.CommentsActivity;
import yo.app.R;
import yo.host.Host;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.SkyLandscape;

/**
 * The app's start under Robolectric (see README), run by name only: not a test. `main` starts MainActivity with
 * the landscape id of the system property yo.landscape (none: the stub sky); `comments` starts CommentsActivity
 * for that landscape. Both use the server of the setting yo.server and print what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Read once when the class loads, and null when the property is unset.
     */
    private static final String LANDSCAPE_ID = System.getProperty("yo.landscape");

    private static void idleUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void main() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (LANDSCAPE_ID != null) intent.putExtra(MainActivity.EXTRA_LANDSCAPE_ID, LANDSCAPE_ID);
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        YoStage stage = (YoStage) Host.geti().stage.getChildAt(0);
        // Without an id there is no wait. Otherwise the wait lasts until the landscape is no
        // longer a SkyLandscape.
        idleUntil(() -> LANDSCAPE_ID == null || !(stage.getLandscape() instanceof SkyLandscape));
        Landscape landscape = stage.getLandscape();
        // A landscape with no info prints only its class name.
        System.out.println("MainActivity shows " + landscape.getClass().getSimpleName()
                + (landscape.info == null ? "" : " \"" + landscape.info.getManifest().getName() + "\""));
    }

    @Test
    public void comments() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class);
        // If the property is unset, the extra is null.
        intent.putExtra(CommentsActivity.EXTRA_LANDSCAPE_ID, LANDSCAPE_ID);
        RecyclerView list = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get().findViewById(R.id.comments_list);
        idleUntil(() -> list.getAdapter().getItemCount() > 0);
        // Only laid-out rows are children, so the list is laid out 1080×4000 and only the rows
        // that fit are printed.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        System.out.println("CommentsActivity shows " + list.getAdapter().getItemCount() + " comments of " + LANDSCAPE_ID);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.comment_author)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.comment_text)).getText());
        }
    }
}
