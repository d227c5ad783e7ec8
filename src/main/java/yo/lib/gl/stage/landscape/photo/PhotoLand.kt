/*
 * Loads a landscape photo, with its optional depth, parallax and water-mask textures, through a
 * PhotoLoadTask, then shows it as a Container holding a PhotoSprite whose light, parallax and
 * fade-in follow the stage. Loading starts from the preload task, or on attach when there is no
 * content and no load running. The finish callback builds the content, rotates and sizes it, and
 * pushes vector scale, horizon level and the sky wish to the view. If the land is attached, the
 * callback also adds the content and fades it in. Detach cancels a running load, dispose frees the
 * textures and the mask bitmap, and a restored GL context reloads the content now or on the next
 * attach.
 */
package yo.lib.gl.stage.landscape.photo

import android.graphics.Bitmap
import engine.core.gl.Sprite
import engine.core.texture.Texture
import engine.core.gl.TextureRegion
import engine.core.task.TimeoutTask
import rs.lib.mp.ErrorReporter
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.display.Container
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.Point
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.Timer
import yo.lib.gl.stage.landscape.LandPart
import yo.lib.gl.stage.landscape.LandscapeStubOfSky
import yo.lib.gl.stage.landscape.ParallaxInfo
import yo.lib.gl.stage.model.YoStageModelDelta

/**
 * Responsible for displaying a photo or static picture.
 */
class PhotoLand(name: String) : LandPart(name) {
    /**
     * Replaced in updateLight by whatever the content returns from requestColorTransform, so it
     * always refers to the current content's transform.
     */
    private var colorTransform = ColorTransform.create()
    private var content: DisplayObject? = null
    /**
     * Load in flight: set by the preload task, attach or reload, and cleared by the finish
     * callback or detach; the finish callback reads the task from here.
     */
    private var photoLoadTask: PhotoLoadTask? = null

    var photoSprite: PhotoSprite? = null
        private set

    private var photoTexture: Texture? = null
    private var depthTexture: Texture? = null
    private var parallaxTexture: Texture? = null
    private var waterMaskTexture: Texture? = null

    /**
     * Handed over by the load task and recycled in disposeContent; whether it exists decides if
     * the view wants sky.
     */
    var maskBitmap8: Bitmap? = null
        private set

    private var fadeInTimer: Timer? = null
    /**
     * Filled in the load finish callback from the manifest rotation and the texture size.
     */
    private val myRotationShift = Point()
    private var dummyWaterMaskSprite: Sprite? = null
    /**
     * Runs from 0 to 1 during fade-in and is passed as the alpha of the color transform.
     */
    private var contentAlpha: Float = 1f
    private var isParallaxEnabled = false
    private var landscapeStub: LandscapeStubOfSky? = null
    /**
     * Debug overrides use -1, NaN and null to mean none, so the manifest value applies instead.
     */
    private var debugParallaxQuality: Int = -1
    private var debugParallaxFocus = Float.NaN
    private var debugParallaxRadius: Point? = null
    /**
     * Set when the GL context comes back while the land is detached; doAttach then reloads instead
     * of reusing the stale content.
     */
    private var glContextRestorePending = false
    private val tempPoint = Point()

    private val parallaxInfo: ParallaxInfo?
        get() = view.info.manifest.parallaxInfo

    /**
     * Uses the manifest focus, or 0 without parallax info; a debug focus that is not NaN wins,
     * e.g. manifest 0.3 and debug 0.5 give 0.5.
     */
    private fun findFocus(): Float {
        val value = parallaxInfo?.focus ?: 0f

        return if (!(debugParallaxFocus).isNaN()) debugParallaxFocus else value
    }

    /**
     * Returns -1 when neither the debug value nor the manifest sets a quality.
     */
    private fun findQuality(): Int {
        val value = parallaxInfo?.quality ?: -1

        return if (debugParallaxQuality != -1) debugParallaxQuality else value
    }

    /**
     * Leaves the vector untouched until a photo sprite exists. The base is texture width /
     * vectorScale * 0.05, e.g. 2000 / 2 * 0.05 = 50, and a factor of (1, 0.5) gives (50, 25). A
     * debug radius replaces the manifest factor, and with neither the result is (0, 0).
     */
    private fun findLandscapeParallaxRadiusVector(vector: Point) {
        if (photoSprite == null) return
        val texture = photoTexture ?: throw IllegalStateException("Required value was null.")
        val value = texture.width.toFloat() / vectorScale * 0.05f
        var x = 0f
        var y = 0f
        // Without a radius factor in the manifest's parallax info the radius stays zero.
        val radiusFactor = parallaxInfo?.radiusFactor
        if (radiusFactor != null) {
            x = value * radiusFactor.x
            y = value * radiusFactor.y
        }
        val debugRadius = debugParallaxRadius
        if (debugRadius != null) {
            x = value * debugRadius.x
            y = value * debugRadius.y
        }
        vector.x = x
        vector.y = y
    }

    fun setDebugParallaxFocus(value: Float) {
        if (debugParallaxFocus == value) return
        debugParallaxFocus = value
        updateFocus()
    }

    fun setDebugParallaxQuality(value: Int) {
        if (debugParallaxQuality == value) return
        debugParallaxQuality = value
        updateParallaxQuality()
    }

    /**
     * Copies x and y into a Point of its own, so later changes to the caller's point have no
     * effect; null falls back to the manifest factor.
     */
    fun setDebugParallaxRadius(value: Point?) {
        if (value == null) {
            debugParallaxRadius = null
        } else {
            var r = debugParallaxRadius
            if (r == null) {
                r = Point()
                debugParallaxRadius = r
            }
            r.x = value.x
            r.y = value.y
        }
        updateLandscapeParallaxRadius()
    }

    fun setParallaxEnabled(value: Boolean) {
        if (isParallaxEnabled == value) return
        isParallaxEnabled = value
        doReflectParallax()
    }

    /**
     * The stage's parallax switch reaches the land on the landscape's layout pass.
     */
    override fun doLayout() {
        setParallaxEnabled(yostage.isParallaxEnabled)
    }

    fun isContentInstalled() = content != null

    /**
     * Both callbacks are wired here, and the finish callback takes the task from photoLoadTask, so
     * every caller stores the task in that field.
     */
    private fun createPhotoLoadTask(): PhotoLoadTask {
        val task = PhotoLoadTask(view as PhotoLandscapeView)
        task.onStartSignal.add(onPhotoLoadStart)
        task.onFinishCallback = onPhotoLoadFinish
        return task
    }

    /**
     * At night the ambient color is white, so the photo keeps its own colors and only the alpha
     * changes; does nothing without content.
     */
    private fun updateLight() {
        content?.let { content ->
            val info = view.info
            val isNight = info.isNight
            val light = stageModel.light

            val ambientColor = if (isNight) 0xFFFFFF else light.ambientLightColor

            this.colorTransform = content.requestColorTransform()
            ColorTransform.setColor(this.colorTransform, ambientColor, contentAlpha)
            content.applyColorTransform()
        }
    }

    override fun doStageModelChange(delta: YoStageModelDelta) {
        if (delta.all || delta.light) {
            updateLight()
        }
    }

    override fun doStart() {
        // Removed again in doDispose.
        yostage.renderer.onContextRestored.add(onGlContextRestored)
    }

    /**
     * Fails fast if the manifest is not loaded yet; the photo load runs inside a composite that is
     * bounded by TIMEOUT_MS.
     */
    override fun doCreatePreloadTask(): Task {
        val preloadTask = CompositeTask()
        preloadTask.setName("PhotoLand.preloadTask")

        val landscape = myLandscape as PhotoLandscape
        if (!landscape.isManifestLoaded) {
            throw IllegalStateException("Manifest is not loaded yet")
        }
        val task = createPhotoLoadTask()
        photoLoadTask = task
        preloadTask.add(task)
        return TimeoutTask(TIMEOUT_MS, preloadTask)
    }

    /**
     * Old content goes first, so its textures are freed before the new load replaces them.
     */
    private fun reloadContent() {
        if (content != null) {
            disposeContent()
        }
        photoLoadTask?.cancel()
        val newTask = createPhotoLoadTask()
        newTask.start()
        photoLoadTask = newTask
    }

    /**
     * A pending GL restore wins over reuse. Existing content is re-added and relit, and otherwise
     * a load starts only if none is running.
     */
    override fun doAttach() {
        super.doAttach()
        if (glContextRestorePending) {
            glContextRestorePending = false
            reloadContent()
            return
        }
        val content = this.content
        if (content != null) {
            contentContainer.addChild(content)
            updateLight()
        } else {
            if (photoLoadTask == null) {
                val newTask = createPhotoLoadTask()
                newTask.start()
                photoLoadTask = newTask
            }
        }
    }

    /**
     * Only the load is stopped; loaded content stays, so the next attach re-adds it without
     * reloading.
     */
    override fun doDetach() {
        photoLoadTask?.let {
            it.cancel()
            photoLoadTask = null
        }
    }

    /**
     * Listener removal is guarded by has, so disposing before doStart is harmless.
     */
    override fun doDispose() {
        val renderer = yostage.renderer
        if (renderer.onContextRestored.has(onGlContextRestored)) {
            renderer.onContextRestored.remove(onGlContextRestored)
        }
        if (content != null) {
            disposeContent()
        }
    }

    /**
     * Requires content. The fade timer and sky stub go before the content is removed and disposed,
     * then each texture and the mask bitmap is released and nulled.
     */
    private fun disposeContent() {
        val content = this.content ?: throw IllegalStateException("myContent is null")
        fadeInTimer?.let {
            it.stop()
            it.onTick.remove(onFadeTick)
            fadeInTimer = null
        }
        if (landscapeStub != null) {
            detachLandscapeStub()
        }
        content.parent?.let {
            it.removeChild(content)
        }
        content.dispose()
        this.content = null
        this.photoSprite = null
        photoTexture?.let {
            it.dispose()
            photoTexture = null
        }
        maskBitmap8 ?.let {
            it.recycle()
            this.maskBitmap8 = null
        }
        depthTexture?.let {
            it.dispose()
            depthTexture = null
        }
        parallaxTexture?.let {
            it.dispose()
            parallaxTexture = null
        }
        waterMaskTexture?.let {
            it.dispose()
            waterMaskTexture = null
        }
    }

    private fun detachLandscapeStub() {
        val stub = landscapeStub ?: throw IllegalStateException("myLandscapeStub is null")
        stub.dispose()
        landscapeStub = null
    }

    /**
     * Needs a stage with a render context. With animation off, the content shows at full alpha and
     * no stub appears. Otherwise alpha starts at 0 and ticks every 16, while a sky stub behind the
     * photo fills from one vector-scale unit above the horizon level down to the bottom.
     */
    fun fadeIn() {
        val stage = stage ?: throw IllegalStateException("Required value was null.")
        val renderContext = stage.renderContext ?: throw IllegalStateException("Required value was null.")
        if (renderContext.isAnimationDisabled) {
            landscapeStub?.let {
                it.dispose()
                landscapeStub = null
            }
            contentAlpha = 1f
            updateLight()
            return
        }
        contentAlpha = 0f
        updateLight()
        fadeInTimer = Timer(16)
        fadeInTimer?.let {
            it.onTick.add(onFadeTick)
            it.start()
        }
        val stub = LandscapeStubOfSky(view)
        landscapeStub = stub

        stub.y = skyHorizonLevel - 1 * vectorScale
        stub.setSize(width, height - skyHorizonLevel)
        contentContainer.addChildAt(stub, 0)
    }

    /**
     * Treats a NaN focus as 0 before handing it to the sprite.
     */
    private fun updateFocus() {
        val photo = photoSprite ?: return
        var value = findFocus()
        if (value.isNaN()) {
            value = 0f
        }
        photo.setParallaxFocus(value)
    }

    private fun updateParallaxQuality() {
        photoSprite?.let {
            val value = findQuality()
            it.setParallaxQuality(value)
        }
    }

    /**
     * No-op before content exists, and parallax needs both the stage switch and this land's flag.
     * Offset is vectorScale * vector * factor with y negated, e.g. scale 2, vector (0.1, 0.2),
     * factor 0.5 give (0.1, -0.2). Without a vector the offset is zero, and when disabled both
     * offset and radius are zeroed.
     */
    override fun doReflectParallax() {
        if (content == null) return
        val parallaxRadiusVector = view.landParallaxRadiusVector

        val enabled = (yostage.isParallaxEnabled) && isParallaxEnabled
        val photo = photoSprite ?: throw IllegalStateException("Required value was null.")
        if (enabled) {
            val vectorScale = vectorScale
            val parallaxVector = view.landParallaxVector
            val parallaxFactor = view.findParallaxFactorAtDistance(myParallaxDistance)
            val xShift = (if (parallaxVector != null) vectorScale * parallaxVector.x * parallaxFactor else 0f)
            val yShift = (if (parallaxVector != null) -vectorScale * parallaxVector.y * parallaxFactor else 0f)
            photo.setParallaxOffset(xShift, yShift)

            val radiusX = vectorScale * parallaxRadiusVector.x * parallaxFactor
            val radiusY = vectorScale * parallaxRadiusVector.y * parallaxFactor
            photo.setParallaxRadius(radiusX, radiusY)
        } else {
            photo.setParallaxRadius(0f, 0f)
            photo.setParallaxOffset(0f, 0f)
        }
    }

    /**
     * Stores the recomputed radius on the view, then reapplies parallax, which reads it back from
     * the view.
     */
    private fun updateLandscapeParallaxRadius() {
        findLandscapeParallaxRadiusVector(tempPoint)
        view.setLandParallaxRadiusVector(tempPoint.x, tempPoint.y)
        doReflectParallax()
    }

    fun haveParallaxTexture(): Boolean {
        return parallaxTexture != null
    }

    private val onFadeTick: EventListener<Event> = EventListener<Event> {
        val fadeTimer = fadeInTimer ?: throw IllegalStateException("Required value was null.")

        // Each tick adds delta/600, e.g. a delta of 16 adds about 0.027, so roughly 38 ticks reach
        // full alpha.
        contentAlpha += fadeTimer.delta / 600f
        // Past 1 the alpha is clamped, the timer is stopped and unhooked, and the sky stub is no
        // longer needed.
        if (contentAlpha > 1) {
            contentAlpha = 1f
            fadeTimer.stop()
            fadeTimer.onTick.remove(onFadeTick)
            fadeInTimer = null

            landscapeStub?.let {
                it.dispose()
                landscapeStub = null
            }
        }

        updateLight()
    }

    /**
     * Tells the landscape that content loading has started.
     */
    private val onPhotoLoadStart = EventListener<Event> {
        val e: TaskEvent = it as TaskEvent
        val task = e.task
        myLandscape!!.contentLoadTaskStart(task)
    }

    /**
     * The task is unhooked before any outcome check, so a failed or canceled load leaves no
     * listeners behind.
     */
    private val onPhotoLoadFinish = Task.FinishCallback {
        val task = photoLoadTask ?: throw IllegalStateException("Required value was null.")

        photoLoadTask = null
        task.onStartSignal.remove(onPhotoLoadStart)
        task.onFinishCallback = null

        if (!task.isSuccess) return@FinishCallback

        // A load that succeeded after dispose is reported and its results are not used.
        if (isDisposed) {
            ErrorReporter.setParam("attached", isAttached)
            ErrorReporter.setParam("cancelled", task.isCancelled)
            ErrorReporter.report(IllegalStateException("PhotoLand is already disposed"))
            return@FinishCallback
        }

        val content = Container()
        content.name = "land.content"
        this.content = content
        val texture = task.texture ?: throw IllegalStateException("Required value was null.")
        photoTexture = texture
        this.maskBitmap8 = task.maskBitmap8
        depthTexture = task.depthTexture
        parallaxTexture = task.parallaxTexture
        waterMaskTexture = task.waterMaskTexture
        val stage = stage ?: throw IllegalStateException("Required value was null.")
        val depthInfo = view.info.manifest.depthInfo

        val photoSprite = PhotoSprite(
                stage.renderContext,
                stageModel,
                depthInfo,
                photoTexture,
                depthTexture,
                parallaxTexture)

        // Quality and focus are applied as soon as the sprite exists, because the later update
        // helpers do nothing without it.
        this.photoSprite = photoSprite
        photoSprite.setParallaxQuality(findQuality())
        photoSprite.setParallaxFocus(findFocus())

        content.addChild(photoSprite)

        waterMaskTexture?.let { waterMaskTexture ->
            val dummyWaterMaskSprite = Sprite(TextureRegion(waterMaskTexture))
            dummyWaterMaskSprite.setAlpha(0.5f)
            content.addChild(dummyWaterMaskSprite)
            this.dummyWaterMaskSprite = dummyWaterMaskSprite
        }

        // Must run after photoSprite and photoTexture are set, since the radius depends on both.
        updateLandscapeParallaxRadius()
        val info = view.info
        val rotation = info.manifest.rotation
        // Only 0, 90, 180, 270 and 360 pass; e.g. 90 shifts by (height, 0), 180 by (width,
        // height), 360 by nothing.
        if (rotation % 90 != 0) throw RuntimeException("Rotation must be a multiple of 90, rotation=$rotation")
        if (rotation != 0) {
            if (rotation == 90) {
                myRotationShift.x = texture.height.toFloat()
                myRotationShift.y = 0f
            } else if (rotation == 180) {
                myRotationShift.x = texture.width.toFloat()
                myRotationShift.y = texture.height.toFloat()
            } else if (rotation == 270) {
                myRotationShift.x = 0f
                // At 270 the photo turns to stand its width above the origin, so y shifts by the width.
                myRotationShift.y = texture.width.toFloat()
            } else if (rotation == 360) {
                myRotationShift.x = 0f
                myRotationShift.y = 0f
            } else {
                throw RuntimeException("Unexpected rotation value=$rotation")
            }
        } else {
            myRotationShift.x = 0f
            myRotationShift.y = 0f
        }

        // Degrees to radians, e.g. 90 becomes about 1.571.
        content.setRotation((rotation * Math.PI / 180).toFloat())
        setSize(texture.width.toFloat(), texture.height.toFloat())
        val vectorScale = task.scale
        val manifest = info.manifest
        // Horizon level is in photo units and is scaled, e.g. 300 * 2 = 600.
        skyHorizonLevel = (manifest.horizonLevel * vectorScale).toInt()
        view.setVectorScale(vectorScale)
        val hasMaskBitmap = maskBitmap8 != null
        // Sky is wanted only when the manifest asks for it and a mask bitmap was loaded.
        view.setWantSky(manifest.wantSky() && hasMaskBitmap)
        view.setReadyToTransform(true)

        // Detached content stays stored and is added by doAttach later.
        if (!isAttached) return@FinishCallback
        contentContainer.addChild(content)
        myLandscape!!.invalidate()
        yostage.invalidate()
        fadeIn()
    }

    /**
     * GL textures are lost with the context, so the content must be rebuilt from a fresh load.
     */
    private val onGlContextRestored = EventListener<Any> {
        if (isAttached) {
            reloadContent()
        } else {
            glContextRestorePending = true
        }
    }
}
