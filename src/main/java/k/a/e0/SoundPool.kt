package k.a.e0

import android.media.AudioAttributes

/**
 * The stage's pool of short sounds over android.media.SoundPool, at the manager's volume.
 */
class SoundPool(val manager: SoundManager) {
    private var pool: android.media.SoundPool? = android.media.SoundPool.Builder()
        .setMaxStreams(8)
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
        .build()

    /** Loads an asset sound; returns its id, or -1 after dispose. */
    fun load(assetPath: String): Int {
        val p = pool ?: return -1
        return manager.context.assets.openFd(assetPath).use { p.load(it, 1) }
    }

    fun play(soundId: Int): Int {
        val p = pool ?: return 0
        val v = manager.effectiveVolume
        return p.play(soundId, v, v, 1, 0, 1f)
    }

    val isDisposed: Boolean get() = pool == null

    fun dispose() {
        pool?.release()
        pool = null
    }
}
