package lib.android.ui.display

import android.content.Context
import lib.android.platform.util.DisplayUtil

/** dp in px for this context's display. */
fun Context.dp(dp: Int): Int = DisplayUtil.dpToPx(this, dp)
