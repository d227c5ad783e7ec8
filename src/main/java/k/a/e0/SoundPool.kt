/*
 * Holds one platform sound pool for game audio with at most 8 streams at once. dispose releases
 * the pool and drops the reference, so a second call does nothing.
 */
package k.a.e0

import android.media.AudioAttributes

/**
 * The stage's pool of short sounds over android.media.SoundPool.
 */
class SoundPool(manager: SoundManager) {
    private var pool: android.media.SoundPool? = android.media.SoundPool.Builder()
        .setMaxStreams(8)
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
        .build()

    fun dispose() {
        pool?.release()
        pool = null
    }
}
