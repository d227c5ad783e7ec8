package lib.core.platform.features

import android.os.Build

object JobFeatures {
    /** JobScheduler is usable (Android 5.0, API 21, and later). */
    @JvmField
    var enabled = Build.VERSION.SDK_INT >= 21
}
