package rs.lib.mp.settings

import android.text.TextUtils
import android.view.View
import java.util.Locale

object Settings {
    /** True when the current locale writes right to left. */
    @JvmStatic
    val isRtl: Boolean
        get() = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
}
