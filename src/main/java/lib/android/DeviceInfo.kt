package lib.android

import android.content.res.Configuration
import android.content.res.Resources

object DeviceInfo {
    /** Smallest screen width of 600 dp or more. */
    @JvmField
    var isTablet = Resources.getSystem().configuration.smallestScreenWidthDp >= 600

    /** Running docked on a desk (desktop mode). */
    @JvmField
    var isDesktop = Resources.getSystem().configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_DESK
}
