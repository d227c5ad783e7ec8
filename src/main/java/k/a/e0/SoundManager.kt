package k.a.e0

import android.content.Context

/**
 * The app's sound settings (kit.base.sound.SoundManager callers alias this class). volume 0..1;
 * isMuted silences every pool.
 */
class SoundManager(val context: Context) {
    var volume = 1f
    var isMuted = false

    /** The volume a sound plays at now. */
    val effectiveVolume: Float get() = if (isMuted) 0f else volume
}
