package app.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.i_2;

public final class FragmentUtils {
    /**
     * Does nothing when no fragment is registered under the tag.
     */
    public static final void removeFragment(i_2 fragmentManager, String tag) {
        Fragment fragment = fragmentManager.e(tag);
        if (fragment != null) {
            fragmentManager.b().l(fragment).h();
        }
    }
}
