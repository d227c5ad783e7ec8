package rs.lib

import android.content.res.Resources

/**
 * Touch metrics from the display density: touchSlop (8 dp, in px) and dragUnit (one drag unit,
 * 160 dp, in px).
 */
object Metrics {
    @JvmStatic
    val density: Float get() = Resources.getSystem().displayMetrics.density

    @JvmStatic
    val touchSlop: Int get() = Math.round(8 * density)

    @JvmStatic
    val dragUnit: Float get() = 160 * density
}
