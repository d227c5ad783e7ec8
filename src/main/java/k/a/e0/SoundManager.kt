package k.a.e0

import android.content.Context

/**
 * The app's sound settings.
 */
class SoundManager(context: Context)
