/*
 * Tells whether code runs on the main looper's thread; assertMainThread throws, naming the current
 * thread, when not.
 */
package rs.lib.mp.thread

import android.os.Looper

object ThreadUtil {
    @JvmStatic
    fun isMainThread(): Boolean = Looper.getMainLooper().thread === Thread.currentThread()

    @JvmStatic
    fun assertMainThread() {
        if (!isMainThread()) throw IllegalStateException("Not the main thread: " + Thread.currentThread().name)
    }
}
