/*
 * Turns Android touch events from the GL surface view into stage actions. A one-finger horizontal
 * drag steps the displayed local time, and inertia continues it after release. Vertical drags are
 * reported through callback lists, a multi-finger scroll pans the landscape view, a pinch zooms
 * it, and taps are classified as single or double touches by a detouch timer. Touch state is kept
 * on the main thread, and any work on the stage or landscape is posted to the stage thread
 * controller, which keeps its own copy of the drag state in glReflection. start must run before
 * touch events arrive, because mainStart creates the detectors, the timer and the inertia helper.
 */
package yo.lib.gl.stage

import android.annotation.SuppressLint
import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.ViewConfiguration

import androidx.core.view.MotionEventCompat

import rs.lib.mp.Logger
import rs.lib.Metrics
import rs.lib.event.CallbackList
import rs.lib.gl.interaction.Interaction
import rs.lib.mp.ThrowableUtil
import rs.lib.mp.DebugFlags
import rs.lib.mp.ErrorReporter
import rs.lib.mp.Mp
import rs.lib.mp.MpRunnable
import rs.lib.mp.Platform
import rs.lib.mp.event.CancellableEvent
import rs.lib.mp.event.EventCallback
import rs.lib.mp.event.Signal
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.Stage
import rs.lib.mp.display.TouchPoint
import rs.lib.mp.settings.Settings
import rs.lib.mp.time.DetouchTimer
import rs.lib.mp.time.TimeUtil
import rs.lib.pixi.PixiRendererImpl
import rs.lib.pixi.RsMotionEvent
import rs.lib.ui.InertiaScrollHelper

import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.gl.stage.landscape.LandscapeTransform

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Main-thread handlers write the plain flags below. isStageMissed and touchedDob are also read
 * inside runnables that run later on the stage thread.
 */
class YoStageTouchController(val yostage: YoStage) {
    /**
     * Set by onOneFingerMove once movement passes the touch slop and is mostly horizontal or goes
     * upward. Cleared on ACTION_UP or by cancelDrag.
     */
    var isHorizontalDragged: Boolean = false
    /**
     * Set instead of the horizontal flag for a downward move that is mostly vertical.
     */
    var mainIsVerticalDragged: Boolean = false
    /**
     * True when the down hit-test found a display object outside yostage. Most action handlers
     * then return early until the next ACTION_DOWN clears it.
     */
    var isStageMissed: Boolean = false
    /**
     * Result of the latest hit-test, written on the stage thread. While non-null, swipe dispatch,
     * pan, zoom and double touch are skipped there.
     */
    var touchedDob: DisplayObject? = null
    /**
     * Holds the drag start point. Its x is moved to each horizontal move's position, so every
     * horizontal step uses only the distance since the previous move.
     */
    var mainDragTouchPoint: TouchPoint? = null
    @JvmField
    var onHorizontalSwipeStart = CallbackList<Any?>()
    @JvmField
    var onHorizontalSwipeEnd = CallbackList<Any?>()
    @JvmField
    var onVerticalSwipeStart = CallbackList<Any?>()
    @JvmField
    var onVerticalSwipeProgress = CallbackList<RsMotionEvent?>()
    @JvmField
    var onVerticalSwipeEnd = CallbackList<Any?>()
    /**
     * Dispatched on the stage thread each time isLandscapeTransforming actually flips.
     */
    @JvmField
    var onLandscapeTransformingChange = CallbackList<Any?>()

    /**
     * On single touch detected.
     */
    @JvmField
    var onSingleDetouch = CallbackList<CancellableEvent?>()

    /**
     * Listeners may consume the event to prevent the default handling.
     */
    @JvmField
    var onDoubleTouch = Signal<CancellableEvent?>()
    /**
     * Stage-thread mirror of the drag state, read through getDragTouchPoint and isVerticalDragged.
     */
    val glReflection: GlPart = GlPart()
    /**
     * Taken from pointer 0 on ACTION_DOWN and reassigned when that pointer lifts while others stay
     * down.
     */
    private var activePointerId = 0 // ID of the active pointer
    private lateinit var simpleGestureDetector: GestureDetector
    private var isOneFingerDragging = false
    /**
     * Set when a down arrives during a double touch or a drag. The next detouch tick only clears
     * it instead of reporting a single touch.
     */
    private var isTooManyTouches = false
    private lateinit var scaleGestureDetector: ScaleGestureDetector
    private lateinit var inertiaScrollHelper: InertiaScrollHelper
    private lateinit var detouchTimer: DetouchTimer
    /**
     * Only a real change calls updateLandscapeTransforming, so setting the same value again posts
     * nothing.
     */
    private var isPanning = false
        set(value) {
            if (field == value) return
            field = value
            updateLandscapeTransforming()
        }
    private var isZooming = false
        set(value) {
            if (field == value) return
            field = value
            updateLandscapeTransforming()
        }
    private var isDisposed = false
    /**
     * True between down and up. The detouch tick uses it to reject a held press as a single touch.
     */
    private var isPressed = false
    /**
     * True when a down arrives while the timer started by the previous down is still running.
     */
    private var isDoubleTouch = false
    /**
     * Guards mainDispose so the lateinit fields are never read if mainStart did not run.
     */
    private var isMainStarted = false
    var isLandscapeTransforming: Boolean = false
        private set

    val stage: Stage
        get() = checkNotNull(yostage.stage)

    /**
     * Both gesture detectors see every event before the per-action handler. If getActionMasked
     * throws, action stays -1, so the detectors still get the event but no handler runs.
     */
    private val onMainThreadTouch: EventCallback<RsMotionEvent> = object : EventCallback<RsMotionEvent>() {
        override fun onEvent(e: RsMotionEvent?) {
            if (isDisposed) return
            val me = e!!.getMotionEvent()
            var action = -1
            try {
                action = MotionEventCompat.getActionMasked(me)

            } catch (ex: IllegalArgumentException) {
                ErrorReporter.setParam("e", me.toString())
                ErrorReporter.report(ex)
            }
            scaleGestureDetector.onTouchEvent(me)
            simpleGestureDetector.onTouchEvent(me)
            when (action) {
                MotionEvent.ACTION_DOWN -> onActionDown(me)
                MotionEvent.ACTION_MOVE -> onActionMove(me)
                MotionEvent.ACTION_POINTER_DOWN -> onActionPointerDown(me)
                MotionEvent.ACTION_POINTER_UP -> onActionPointerUp(me)
                MotionEvent.ACTION_UP -> onActionUp(me)
                MotionEvent.ACTION_CANCEL -> onActionCancel(me)
                else -> {}
            }
        }
    }
    private val glView: YoGLSurfaceView
        get() = (stage.getRenderer() as PixiRendererImpl).getSurfaceView()
    /**
     * After a horizontal drag, each inertia step goes through the same time stepping as a live
     * finger move.
     */
    private val onInertiaScrollStep: EventCallback<CancellableEvent> =
        object : EventCallback<CancellableEvent>() {
            override fun onEvent(e: CancellableEvent?) {
                val dx = (e as InertiaScrollHelper.InertiaEvent).dx
                onHorizontalStep(dx)
            }
        }

    /**
     * The step runs later on the stage thread and is dropped if the stage was marked missed by
     * then.
     */
    private fun onHorizontalStep(dx: Float) {
        stage.threadController.post(object : MpRunnable {
            override fun run() {
                if (isStageMissed) return
                glOnHorizontalStep(dx)
            }
        })
    }

    private fun glOnHorizontalStep(dx: Float) {
        // In right-to-left layouts the drag direction is reversed, so the time moves the other
        // way.
        stepTime(if (Settings.isRtl) -dx else dx)
        stage.threadController.getRenderLoop().requestFrame()
    }

    /**
     * Converts pixels into drag units, and one unit equals 5 * HOUR_MS of time. If dragUnit were
     * 100 and dx 20, then x = 0.2 and step = HOUR_MS. toLong truncates toward zero.
     */
    private fun stepTime(dx: Float) {
        val momentController = yostage.stageModel.momentModel.momentController
        val x = dx / Metrics.dragUnit
        val step = (5 * TimeUtil.HOUR_MS * x).toLong()
        val timeMs = momentController.moment.getLocalTimeMs()
        momentController.instantLocalTimeMs = timeMs + step
    }

    /**
     * The event is dispatched on the stage thread, and its consumed state is not read afterwards.
     */
    private fun handleSingleDetouch() {
        stage.threadController.post(object : MpRunnable {
            override fun run() {
                val e = CancellableEvent()
                onSingleDetouch.dispatch(e)
            }
        })
    }

    /**
     * A listener that consumes onDoubleTouch stops the default goLive. A touched display object
     * blocks both the dispatch and goLive.
     */
    private fun handleDoubleTouch() {
        if (isStageMissed) return
        stage.threadController.post(object : MpRunnable {
            override fun run() {
                if (touchedDob != null) return
                val e = CancellableEvent()
                onDoubleTouch.dispatch(e)
                if (e.consumed) return
                yostage.stageModel.momentModel.momentController.goLive()
            }
        })
    }

    // main thread only
    private fun mainDispose() {
        // Returns early if mainStart never ran, so there is nothing to detach.
        if (!isMainStarted) return
        detouchTimer.stop()
        glView.onTouch.remove(onMainThreadTouch)
        inertiaScrollHelper.onStep.remove(onInertiaScrollStep)
        inertiaScrollHelper.dispose()
    }

    @SuppressLint("ObsoleteSdkInt") // main thread only
    private fun mainStart() {
        // An enqueued start that runs after dispose does nothing.
        if (isDisposed) return
        isMainStarted = true
        val context = Platform.getContext()
        simpleGestureDetector = GestureDetector(context, gestureListener)
        scaleGestureDetector = ScaleGestureDetector(context, scaleGestureListener)
        // Quick scale is turned off on API 19 and above unless DebugFlags.allowQuickScale is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!DebugFlags.allowQuickScale) {
                scaleGestureDetector.isQuickScaleEnabled = false
            }
        }
        glView.onTouch.add(onMainThreadTouch)
        inertiaScrollHelper = InertiaScrollHelper()
        inertiaScrollHelper.onStep.add(onInertiaScrollStep)
        // The timer is built from the platform double-tap timeout and is restarted on every down.
        // Its ticks go to onDetouchTime.
        detouchTimer = DetouchTimer(ViewConfiguration.getDoubleTapTimeout(), 1)
        detouchTimer.onTick.add(onDetouchTime)
    }

    // main thread only
    private fun mainStop() {
        // Stops only the inertia. The detectors and listeners stay attached.
        inertiaScrollHelper.stop()
    }

    /**
     * Records the start point, classifies the down as a possible double touch, restarts the timer
     * and then hit-tests on the stage thread.
     */
    private fun onActionDown(me: MotionEvent) {
        isPressed = true
        isStageMissed = false
        val pointerIndex = MotionEventCompat.getActionIndex(me)

        // Remember where we started (for dragging)
        val x = me.getX(pointerIndex)
        val y = me.getY(pointerIndex)
        // For ACTION_DOWN the action index is 0, so the id and the coordinates both come from the
        // first pointer.
        activePointerId = me.getPointerId(0)
        mainDragTouchPoint = TouchPoint(x, y)
        inertiaScrollHelper.stop()
        // A down during a double touch or an ongoing drag is treated as too many touches rather
        // than as another double touch.
        if (isDoubleTouch || isHorizontalDragged || mainIsVerticalDragged) {
            isTooManyTouches = true
            isDoubleTouch = false
        } else {
            // The down counts as a double touch only while the timer from the previous down is
            // still running.
            isDoubleTouch = detouchTimer.isRunning()
        }
        inertiaScrollHelper.onTouchDown(me)
        if (isDoubleTouch) {
            mainStop()
            // wait for touch-up accepting another touch as double touch
        }
        // Restarting on every down means the tick measures time from the latest down.
        detouchTimer.reset()
        detouchTimer.start()

        // check if any display object is touched
        stage.threadController.post(object : MpRunnable {
            override fun run() {
                val dob = stage.getInteractionManager().hitTest(x, y)
                touchedDob = dob
                if (dob != null && !Interaction.contains(yostage, dob)) {
                    glReflection.dragTouchPoint = null
                    Mp.getMainThreadController().enqueue {
                        isStageMissed = true
                    }
                } else {
                    glReflection.dragTouchPoint = TouchPoint(x, y)
                }
            }
        })
    }

    private fun onActionPointerDown(me: MotionEvent) {
        if (isStageMissed) return
    }

    /**
     * If the lifted pointer was the active one, the other pointer of index 0 or 1 takes over. The
     * drag point jumps to its position, so the next dx starts from there. For example, if index 0
     * lifts, index 1 becomes active.
     */
    private fun onActionPointerUp(me: MotionEvent) {
        if (isStageMissed) return
        val pointerIndex = me.actionIndex
        mainDragTouchPoint?.let {
            val pointerId = me.getPointerId(pointerIndex)
            if (activePointerId == pointerId && me.pointerCount != 0) {
                // This was our active pointer going up. Choose a new
                // active pointer and adjust accordingly.
                val newPointerIndex = if (pointerIndex == 0) 1 else 0
                it.x = me.getX(newPointerIndex)
                it.y = me.getY(newPointerIndex)
                activePointerId = me.getPointerId(newPointerIndex)
            }
        }
    }

    private fun onActionMove(me: MotionEvent) {
        if (isStageMissed) return
        // Do nothing when double touching - wait for touch-up to accept double-touch
        if (isDoubleTouch) return
        // findPointerIndex returns -1 when the active pointer is not in this event, and the move
        // is then ignored.
        val pointerIndex = me.findPointerIndex(activePointerId)
        if (pointerIndex == -1) return
        if (pointerIndex >= me.pointerCount) {
            Logger.warn("unexpected pointer index, index=" + pointerIndex + ", pointerCount=" + me.pointerCount + ", activePointerId=" + activePointerId)
            return
        }
        val x: Float
        val y: Float
        try {
            x = me.getX(pointerIndex)
            y = me.getY(pointerIndex)
        } catch (e: Exception) {
            // Debug builds rethrow with the stack trace, while other builds silently drop the
            // event.
            if (DebugFlags.debug) {
                throw RuntimeException(
                    """
    2, unexpected pointer index, index=$pointerIndex, pointerCount=${me.pointerCount}, e2...
    ${ThrowableUtil.stackTraceToString(e)}
    """.trimIndent()
                )
            }
            return
        }
        // Counts as one-finger only with a single pointer whose id is 0. If the first finger lifts
        // and another stays down, that finger keeps its own id and does not resume one-finger
        // dragging.
        isOneFingerDragging = me.pointerCount == 1 && me.getPointerId(0) == 0
        if (isOneFingerDragging) onOneFingerMove(me, x, y)
    }

    /**
     * Classification happens only while neither drag flag is set. For example, a start at
     * (100,100) and a move to (110,130) give dx=10, dy=30 and length about 31.6. Past the slop,
     * that move is vertical. A move to (110,80) has dy=-20 and is classified as horizontal.
     */
    private fun onOneFingerMove(me: MotionEvent, x: Float, y: Float) {
        var proposedDragStart = false
        var proposedVerticalDragStart = false
        if (mainDragTouchPoint != null && !isHorizontalDragged && !mainIsVerticalDragged) {
            val dx = x - mainDragTouchPoint!!.x
            val dy = y - mainDragTouchPoint!!.y
            val length = sqrt((dx * dx + dy * dy).toDouble())
            if (length > Metrics.touchSlop) {
                if (abs(dx) > abs(dy) || dy < 0) {
                    isHorizontalDragged = true
                } else {
                    mainIsVerticalDragged = true
                }
            }
            // These are true only on the move that first classifies the drag, so each swipe-start
            // callback fires once.
            proposedDragStart = isHorizontalDragged
            proposedVerticalDragStart = mainIsVerticalDragged
            if (isHorizontalDragged || mainIsVerticalDragged) {
                // Once a drag starts, the press no longer counts as a tap, so stopping the timer
                // prevents a single-touch report.
                detouchTimer.stop() // move is not a touch
            }
        }
        if (isHorizontalDragged) {
            val point = checkNotNull(mainDragTouchPoint)
            val dx = x - point.x
            point.x = x
            onHorizontalStep(dx)
            inertiaScrollHelper.onTouchMove(me)
        }
        // Values are copied into locals because the runnable runs later on the stage thread, after
        // the main-thread fields may have changed.
        val verticalDraggedCopy = mainIsVerticalDragged
        val rme = RsMotionEvent(me, System.currentTimeMillis())
        val finalHorizontalDragStart = proposedDragStart
        val finalVerticalDragStart = proposedVerticalDragStart
        stage.threadController.post(object : MpRunnable {
            override fun run() {
                if (touchedDob != null) return
                // A null dragTouchPoint means the down hit an object outside yostage or the drag
                // already ended on the stage thread.
                if (glReflection.dragTouchPoint == null) return  // no main finger at desired spot now
                if (finalHorizontalDragStart) onHorizontalSwipeStart.dispatch(null)
                if (finalVerticalDragStart) onVerticalSwipeStart.dispatch(null)
                glReflection.verticalDragged = verticalDraggedCopy
                if (verticalDraggedCopy) onVerticalSwipeProgress.dispatch(rme)
            }
        })
    }

    /**
     * Ends any drag, starts inertia after a horizontal drag, confirms a pending double touch and
     * then notifies the stage thread.
     */
    private fun onActionUp(me: MotionEvent) {
        if (isStageMissed) return
        inertiaScrollHelper.onTouchUp(me)
        if (isPanning) {
            isPanning = false
        }
        isPressed = false
        mainDragTouchPoint = null
        // The flags are captured before being cleared so the posted runnable knows which swipe-end
        // callbacks to fire.
        val horizontalSwipeEnd = isHorizontalDragged
        if (isHorizontalDragged) {
            inertiaScrollHelper.startInertia()
            isHorizontalDragged = false
        }
        val verticalSwipeEnd = mainIsVerticalDragged
        if (mainIsVerticalDragged) {
            mainIsVerticalDragged = false
        }
        if (isDoubleTouch) {
            // The second up confirms the double touch only if it comes while the timer is still
            // running. Stopping the timer then prevents a single-touch tick.
            val isValid = detouchTimer.isRunning()
            if (isValid) {
                detouchTimer.stop()
                handleDoubleTouch()
            }
            isDoubleTouch = false
        }
        stage.threadController.post(object : MpRunnable {
            override fun run() {
                if (touchedDob != null) return
                glReflection.dragTouchPoint = null
                if (horizontalSwipeEnd) onHorizontalSwipeEnd.dispatch(null)
                if (verticalSwipeEnd) {
                    glReflection.verticalDragged = false
                    onVerticalSwipeEnd.dispatch(null)
                }
            }
        })
    }

    /**
     * Only the inertia helper is told. The drag flags and the pressed state are left unchanged.
     */
    private fun onActionCancel(me: MotionEvent) {
        if (isStageMissed) return
        inertiaScrollHelper.onTouchCancel(me)
    }

    /**
     * Sets dragTouchPoint to null, so next onActionMove will not cause dragging progress event.
     */
    fun cancelDrag() {
        mainDragTouchPoint = null
        isPressed = false
        mainIsVerticalDragged = false
        isHorizontalDragged = false
    }

    /**
     * The transforming state is computed on the main thread, and the stage thread skips it if
     * nothing changed. When transforming ends, the view's current transform is copied into the
     * cached transform for the orientation, 1 for portrait and 2 otherwise. The info is then
     * reapplied on the main thread.
     */
    private fun updateLandscapeTransforming() {
        val transforming = isPanning || isZooming
        stage.threadController.post(object : MpRunnable {
            override fun run() {
                if (isLandscapeTransforming == transforming) return
                isLandscapeTransforming = transforming

                // update transform cache
                if (!transforming) {
                    val orientation = if (stage.isPortrait()) 1 else 2
                    val landscape = yostage.landscape
                    val view = landscape.getView()
                    // Without a default transform this returns before the listener dispatch, so
                    // onLandscapeTransformingChange does not fire for this change.
                    if (view.defaultTransform == null) return
                    val info = checkNotNull(landscape.info)
                    val orientationInfo = info.getOrientationInfo(orientation)
                    var transform = orientationInfo.transform
                    if (transform == null) {
                        transform = LandscapeTransform()
                        orientationInfo.transform = transform
                    }
                    val newTransform = view.transform
                    if (newTransform != null) {
                        transform.assign(newTransform)
                    }
                    Mp.getMainThreadController().enqueue {
                        info.invalidateAll()
                        info.apply()
                        LandscapeInfoCollection.apply()
                    }
                }
                onLandscapeTransformingChange.dispatch(null)
            }
        })
        Logger.log("LandscapeTransforming change, b=$transforming")
    }

    /**
     * Does nothing until the view has a default transform.
     */
    fun glPan(x: Float, y: Float) {
        val landscape = yostage.landscape
        val view = landscape.getView()
        if (view.defaultTransform == null) return
        view.shiftPan(x, y)
    }

    fun glZoom(zoom: Float, cx: Float, cy: Float) {
        val landscape = yostage.landscape
        val view = landscape.getView()
        if (view.defaultTransform == null) return
        // The zoom is multiplicative. A current zoom of 2.0 with a step factor of 1.1 becomes 2.2.
        val scale = view.zoom * zoom
        view.setZoom(scale, cx, cy)
    }

    /**
     * isDisposed is set at once, so onMainThreadTouch ignores events that arrive before
     * mainDispose runs.
     */
    fun dispose() {
        isDisposed = true
        Mp.getMainThreadController().execute { mainDispose() }
    }

    fun start() {
        Mp.getMainThreadController().enqueue { mainStart() }
    }

    fun stop() {
        Mp.getMainThreadController().enqueue { mainStop() }
    }

    /**
     * checkThread restricts these getters to the stage thread, where glReflection is written.
     */
    fun getDragTouchPoint(): TouchPoint? {
        stage.threadController.checkThread()
        return glReflection.dragTouchPoint
    }

    fun isVerticalDragged(): Boolean {
        stage.threadController.checkThread()
        return glReflection.verticalDragged
    }

    class GlPart {
        var dragTouchPoint: TouchPoint? = null
        var verticalDragged = false
    }

    /**
     * A scroll becomes panning once an event has more than one pointer, and it stays panning until
     * ACTION_UP clears it. Single-finger scrolls return false unless panning has already begun,
     * and an active one-finger drag blocks panning.
     */
    private val gestureListener: GestureDetector.SimpleOnGestureListener =
        object : GestureDetector.SimpleOnGestureListener() {
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                if (e2.pointerCount > 1) {
                    // >1 fingers gesture was not meant to be a scroll
                    if (!isPanning) {
                        isPanning = true
                    }
                }
                if (!isPanning) return false
                if (mainIsVerticalDragged || isHorizontalDragged) {
                    return false
                }
                if (mainDragTouchPoint != null) {
                    cancelDrag()
                }
                if (!isPanning) isPanning = true
                stage.threadController.post(OnScrollTask(distanceX, distanceY))
                return true
            }

            // Returning true from onDown keeps the detector tracking the gesture.
            override fun onDown(e: MotionEvent): Boolean {

                return true
            }
        }

    /**
     * GestureDetector reports distanceX as the previous minus the current position. Negating it
     * makes x follow the finger, while dy is passed through unchanged.
     */
    private inner class OnScrollTask(private val dx: Float, private val dy: Float) :
        MpRunnable {
        override fun run() {
            if (isStageMissed) return
            if (touchedDob != null) return
            glPan(-dx, dy) // This is actually panning now
        }
    }

    private inner class OnScaleChangeTask(private val scale: Float, private val cx: Float, private val cy: Float) :
        MpRunnable {
        override fun run() {
            if (isStageMissed) return
            if (touchedDob != null) return
            glZoom(scale, cx, cy)
        }
    }

    private val scaleGestureListener: ScaleGestureDetector.OnScaleGestureListener = object : ScaleGestureDetector.OnScaleGestureListener {
        var minSpan = 0f
        // Each step is clamped, so 1.25 becomes 1.1 and 0.8 becomes 0.9. A single event therefore
        // changes the zoom by at most 10 percent.
        private fun computeZoomScaleFactor(detector: ScaleGestureDetector): Float {
            var scale = detector.scaleFactor
            if (scale < 0.9f) {
                scale = 0.9f
            } else if (scale > 1.1f) {
                scale = 1.1f
            }
            return scale
        }

        // Pinching is ignored while a one-finger drag is classified. A leftover unclassified drag
        // start is cancelled before the zoom is posted.
        private fun onScaleChange(detector: ScaleGestureDetector) {
            if (mainIsVerticalDragged || isHorizontalDragged) {
                return
            }
            if (mainDragTouchPoint != null) {
                cancelDrag()
            }
            val scale = computeZoomScaleFactor(detector)
            val cx = detector.focusX
            val cy = detector.focusY
            stage.threadController.post(OnScaleChangeTask(scale, cx, cy))
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            onScaleChange(detector)
            return true
        }

        // isZooming is set before the first step is applied, so the landscape is marked as
        // transforming first.
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            val scale = computeZoomScaleFactor(detector)
            minSpan = (2 * Metrics.touchSlop).toFloat()
            Logger.log("gesture.onScaleBegin(), scale=$scale")
            isZooming = true
            onScaleChange(detector)
            return true
        }

        // The final step is applied before isZooming is cleared, so the transform cache is saved
        // after the last zoom has been queued.
        override fun onScaleEnd(detector: ScaleGestureDetector) {
            val scale = computeZoomScaleFactor(detector)
            onScaleChange(detector)
            isZooming = false
            Logger.log("gesture.onScaleEnd(), scale=$scale")
        }
    }

    /**
     * A tick with the finger already lifted and no extra touches is reported as a single touch. A
     * valid double touch or a drag stops the timer earlier, so neither of those produces a single
     * touch.
     */
    private val onDetouchTime: EventCallback<CancellableEvent> = object : EventCallback<CancellableEvent>() {
        override fun onEvent(e: CancellableEvent?) {
            if (isTooManyTouches) {
                isTooManyTouches = false
            } else {
                if (isPressed) {
                    // still pressed, not a single touch
                } else {
                    handleSingleDetouch()
                }
            }
        }
    }
}
