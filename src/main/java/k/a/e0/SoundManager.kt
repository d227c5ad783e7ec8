package k.a.e0

import android.content.Context

/**
 * The app's sound settings (kit.base.sound.SoundManager callers alias this class).
 */
class SoundManager(context: Context)
