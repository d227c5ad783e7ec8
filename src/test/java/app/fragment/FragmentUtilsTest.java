/*
 * A single Robolectric test checks that removeFragment drops only the fragment with the given tag
 * from a set-up activity's manager, and that a tag with no fragment leaves everything in place.
 */
package app.fragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FragmentUtilsTest {
    @Test
    public void removesOnlyTheTaggedFragment() {
        FragmentManager manager = Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager();
        // commitNow adds both fragments before any removal is attempted.
        manager.beginTransaction().add(new Fragment(), "a").add(new Fragment(), "b").commitNow();
        FragmentUtils.removeFragment(manager, "a");
        FragmentUtils.removeFragment(manager, "none");
        // Any removal committed asynchronously is applied here, before the lookups run.
        manager.executePendingTransactions();
        assertNull(manager.findFragmentByTag("a"));
        assertNotNull(manager.findFragmentByTag("b"));
    }
}
