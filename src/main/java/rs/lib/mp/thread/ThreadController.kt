package rs.lib.mp.thread

import android.os.Handler
import android.os.Looper
import rs.lib.mp.MpRunnable
import rs.lib.mp.display.Stage
import java.util.Collections
import java.util.WeakHashMap

/**
 * The app's one thread controller (Mp.getMainThreadController(), the stage's, the
 * landscape's, the task's and the renderer's threadController). Every controller runs its work on
 * Android's main looper; under Robolectric posted work runs when the looper idles.
 */
class ThreadController(val name: String = "main", looper: Looper = Looper.getMainLooper()) {
    private val handler = Handler(looper)

    private val renderLoop = RenderLoop(this)

    fun getRenderLoop(): RenderLoop = renderLoop

    fun isThread(): Boolean = handler.looper.thread === Thread.currentThread()

    fun checkThread() {
        if (!isThread()) {
            throw IllegalStateException("Wrong thread \"" + Thread.currentThread().name + "\", expected the thread of " + name)
        }
    }

    private class Work(val f: () -> Unit) {
        lateinit var runnable: Runnable
    }

    /** Posted work not yet run, in posting order, for sync(). */
    private val queue = ArrayDeque<Work>()

    /** Runs the work later on this controller's thread, in posting order. */
    fun post(r: MpRunnable) = post { r.run() }

    fun post(f: () -> Unit) {
        val work = Work(f)
        work.runnable = Runnable {
            synchronized(queue) { queue.remove(work) }
            f()
        }
        synchronized(queue) { queue.addLast(work) }
        handler.post(work.runnable)
    }

    fun postDelayed(delayMs: Long, f: () -> Unit): Runnable {
        val r = Runnable { f() }
        handler.postDelayed(r, delayMs)
        return r
    }

    fun cancel(r: Runnable) = handler.removeCallbacks(r)

    /** True while r, from postDelayed, waits to run. */
    fun isPending(r: Runnable): Boolean = handler.hasCallbacks(r)

    fun enqueue(r: MpRunnable) = post(r)

    fun enqueue(f: () -> Unit) = post(f)

    /** Runs the work now when on this thread, else posts it. */
    fun execute(r: MpRunnable) = execute { r.run() }

    fun execute(f: () -> Unit) {
        if (isThread()) f() else post(f)
    }

    /** Runs now, on this thread, all the work posted so far. */
    fun sync() {
        checkThread()
        while (true) {
            val work = synchronized(queue) { queue.removeFirstOrNull() } ?: return
            // Work whose message is gone (already run, or dropped with the looper's queue) is skipped.
            if (!handler.hasCallbacks(work.runnable)) continue
            handler.removeCallbacks(work.runnable)
            work.f()
        }
    }
}

/**
 * Frame requests of a renderer thread: the stand-in renderer draws nothing, so a frame is the
 * layout pass of the stages (their pending invalidates applied), run once for the requests made
 * before it. Stages are held weakly, so a dropped renderer's stage goes.
 */
class RenderLoop(private val threadController: ThreadController) {
    private val stages = Collections.newSetFromMap(WeakHashMap<Stage, Boolean>())
    private var frame: Runnable? = null

    fun addStage(stage: Stage) {
        stages.add(stage)
    }

    fun requestFrame() {
        if (frame?.let { threadController.isPending(it) } == true) return
        frame = threadController.postDelayed(0) { stages.toList().forEach { it.validate() } }
    }

    fun requestRender() = requestFrame()
}
