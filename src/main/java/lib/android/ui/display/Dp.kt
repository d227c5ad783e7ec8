package lib.android.ui.display

import android.content.Context

/** dp in px for this context's display. */
fun Context.dp(dp: Int): Int = Math.round(dp * resources.displayMetrics.density)
