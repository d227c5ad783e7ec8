/*
 * Hosts a LandscapeView inside a LandscapeRootPart and forwards lifecycle calls to that root part:
 * init, attach, play, layout, detach and dispose. init must run before attach, because attach
 * reads the lateinit yostage through getStageModel. attach and detach add and remove the info,
 * stage-model and PrecipiBox hooks as a pair. Errors from content-load tasks are held until
 * resumeContentTasks replays them to their handlers. Atlas tasks for "horse" and "cow" are created
 * in init but only started by the first requestHorseSource call for that role.
 */
package yo.lib.gl.stage.landscape

import java.util.ArrayList

import core.app.Config
import rs.lib.mp.Logger
import rs.lib.event.CallbackList

import rs.lib.gl.texture.AtlasLoadTask
import rs.lib.gl.texture.TextureAtlas
import rs.lib.gl.ui.SpriteSource
import rs.lib.gl.ui.UiContainer
import rs.lib.mp.display.Container
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.Point
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.util.NumberUtil

import yo.lib.gl.animals.horse.Horse
import yo.lib.gl.stage.YoStage
import yo.lib.gl.stage.cover.PrecipiBox
import yo.lib.gl.stage.landscape.parts.HouseSmokePart
import yo.lib.gl.stage.model.YoStageModel
import yo.lib.gl.stage.model.YoStageModelDelta

open class Landscape : UiContainer() {
    private var _view: LandscapeView? = null
    @JvmField
    var info: LandscapeInfo? = null
    var climateId: String? = null
    @JvmField
    var assetsDir: String? = null
    lateinit var yostage: YoStage
    /**
     * Index 0 holds the "horse" atlas task and index 1 the "cow" one; role indexes both this array
     * and horseSources.
     */
    private var horseAtlasTasks: Array<AtlasLoadTask?> = arrayOfNulls(2)
    private var horseSources: Array<SpriteSource?> = arrayOfNulls(2)
    var isInitialised: Boolean = false
        private set
    /**
     * Counts season-load starts that have not yet been matched by a finish; isSeasonLoading is
     * true while it is non-zero.
     */
    private var seasonLoadRequestCounter = 0
    var onInit = CallbackList<Event>()
    @JvmField
    var onHostEvent = CallbackList<Event>()
    @JvmField
    var onSeasonLoadFinish = CallbackList<Event>()
    @JvmField
    var onViewChange = CallbackList<Event>()
    /**
     * Both viewport values stay -1 until setViewport receives two non-zero values.
     */
    var viewportWidth = -1
        protected set
    var viewportHeight = -1
        protected set
    /**
     * Error events from contentTask, kept until resumeContentTasks hands each one to its error
     * handler.
     */
    private var contentErrorEvents: MutableList<TaskEvent> = ArrayList()
    protected var tempPoint = Point()
    /**
     * Consumes each content-task error event and stores it, so the error waits for an explicit
     * resume.
     */
    private val onContentError = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val e = event as TaskEvent
            contentErrorEvents.add(e)
            e.consume()
        }
    }
    @JvmField
    val rootPart: LandscapeRootPart
    val contentTask: CompositeTask
    /**
     * Created but never thrown, so it records the stack trace at the moment this landscape was
     * constructed.
     */
    var constructionStack: Exception?
    private val onViewResize: EventListener<Event>
    private val onInfoChange: EventListener<Event>
    private val onStageModelChange: EventListener<Event>

    init {
        this.myIsPlay = false
        rootPart = LandscapeRootPart(this)
        contentTask = CompositeTask()
        contentTask.setName("Landscape content watcher")
        contentTask.setWatcher(true)
        contentTask.onErrorSignal.add(onContentError)
        this.constructionStack = Exception()

        onViewResize = object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                // Keeps the landscape the same size as its view, then notifies onResize listeners.
                this@Landscape.setSize(this@Landscape.getView().getWidth(), this@Landscape.getView().getHeight())
                this@Landscape.onResize.dispatch(null)
            }
        }

        onInfoChange = object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                val delta = (e as DeltaEvent).delta as LandscapeInfoDelta
                // Invalidation is posted to the thread controller and happens only when the delta
                // has its all flag set.
                this@Landscape.getThreadController().post { if (delta.all) this@Landscape.invalidate() }
            }
        }

        onStageModelChange = object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                val delta = (e as DeltaEvent).delta as YoStageModelDelta
                // The subclass hook runs before the root part sees the delta.
                this@Landscape.doStageModelChange()
                this@Landscape.rootPart.stageModelChange(delta)
            }
        }
    }

    open fun setupScreenshot(shotId: String, callback: Runnable) {
    }

    open fun setupVideoCapture(trackId: String) {
    }

    fun getView(): LandscapeView = _view ?: throw IllegalStateException("Required value was null.")

    /**
     * Passing the current view does nothing. The old view is taken out of rootPart and its resize
     * listener is dropped, so it no longer drives this size. The new view is added only if
     * rootPart is not already its parent.
     */
    fun setView(view: LandscapeView) {
        val oldView = _view
        if(oldView==view) return
        if (oldView!=null) {
            this.rootPart.remove(oldView)
            oldView.onResize.remove(onViewResize)
        }
        if (rootPart != view.parent) {
            rootPart.add(view)
        }
        view.onResize.add(onViewResize)
        this._view = view
        this.setSize(view.getWidth(), view.getHeight())
        onViewChange.dispatch(null)
    }

    /**
     * If both values are unchanged, nothing happens. A zero in either value is logged and ignored:
     * for example (800, 0) leaves the stored viewport as it was and does not invalidate.
     */
    fun setViewport(viewportWidth: Int, viewportHeight: Int) {
        if (NumberUtil.equal(this.viewportWidth, viewportWidth)
            && NumberUtil.equal(this.viewportHeight, viewportHeight)) {
            return
        }
        if (viewportWidth != 0 && viewportHeight != 0) {
            this.viewportWidth = viewportWidth
            this.viewportHeight = viewportHeight
            invalidate()
            return
        }
        Logger.report("Landscape.setViewWidth(), unexpected input, viewportWidth=" + viewportWidth + ", viewportHeight="
                + viewportHeight)
    }

    /**
     * Throws if no view is set or the view has no land.
     */
    fun getLand(): LandPart {
        return getView().land ?: throw IllegalStateException("Required value was null.")
    }

    fun getAssetsTextureDir(): String? {
        return this.assetsDir
    }

    /**
     * Stays null until requestHorseSource has built the source for this role.
     */
    fun getHorseSource(role: Int): SpriteSource? {
        return horseSources[role]
    }

    fun getStageModel(): YoStageModel {
        return yostage.model
    }

    protected fun doStageModelChange() {
    }

    /**
     * Must be called on the thread controller's thread, because checkThread verifies that before
     * the task joins contentTask.
     */
    fun contentLoadTaskStart(task: Task) {
        getThreadController().checkThread()
        contentTask.add(task)
    }

    /**
     * yostage is assigned before initHorseTasks, which needs its renderer. The subclass doInit
     * runs before rootPart.init, and onInit fires last.
     */
    fun init(yostage: YoStage, info: LandscapeInfo) {
        isInitialised = true
        this.yostage = yostage
        setStage(yostage.stage)
        this.info = info
        this.assetsDir = info.localPath
        this.initHorseTasks(yostage)
        this.doInit()
        this.rootPart.init()
        onInit.dispatch(null)
    }

    protected open fun doInit() {

    }

    companion object {
        /**
         * Evaluates to about 1.333.
         */
        const val DEFAULT_FLASH_SCALE = (1280.0f / 960.0f)

        /**
         * Global switch: while it is true, addHouseSmokePart adds nothing.
         */
        var DISABLE_SMOKE = false

        @JvmStatic
        fun addHouseSmokePart(parent: LandscapePart, x: Float, y: Float, alpha: Float) {
            if (DISABLE_SMOKE) {
                return
            }
            val part = HouseSmokePart(alpha)
            part.setLocation(x, y)
            parent.add(part)
        }
    }

    open protected fun doContributePreloadTask(task: CompositeTask, stage: YoStage) {
    }

    val isSeasonLoading: Boolean
        get() = seasonLoadRequestCounter != 0

    fun notifyOnSeasonLoadStart() {
        seasonLoadRequestCounter++
    }

    /**
     * Example: after two starts, the first finish leaves 1 and fires nothing, and the second
     * reaches 0 and fires onSeasonLoadFinish. A finish without a matching start throws and
     * includes the logger history.
     */
    fun notifyOnSeasonLoadFinish() {
        seasonLoadRequestCounter--
        if(seasonLoadRequestCounter<0) {
            throw RuntimeException("""
                mySeasonLoadRequestCounter < 0, log...
                ${Logger.history}
                """.trimIndent())
        }
        if (seasonLoadRequestCounter == 0) {
            onSeasonLoadFinish.dispatch(null)
        }
    }

    /**
     * Quality is 3 for Config.level 2, 3 or 4, and -1 otherwise. Tasks are only configured here,
     * not started.
     */
    private fun initHorseTasks(stage: YoStage) {
        var quality = -1
        val configLevel: Int = Config.level
        if ((configLevel == 4 || configLevel == 3 || configLevel == 2)) {
            quality = 3
        }
        horseAtlasTasks = arrayOfNulls<AtlasLoadTask>(2)
        horseSources = arrayOfNulls(2)
        var task = AtlasLoadTask(stage.renderer, "horse")
        task.quality = quality
        task.mode = 1
        horseAtlasTasks[0] = task
        task = AtlasLoadTask(stage.renderer, "cow")
        task.quality = quality
        task.mode = 1
        horseAtlasTasks[1] = task
    }

    private var precipiBox: PrecipiBox? = null

    /**
     * Every attach creates a new PrecipiBox sized and playing like this landscape. The info change
     * listener is added only when info is passed in.
     */
    @JvmOverloads
    fun attach(info: LandscapeInfo? = null) {
        rootPart.attach()
        doAttach()
        if (info != null) {
            this.info = info
            info.onChange.add(onInfoChange)
        }
        val precipiBox = PrecipiBox(this.yostage)
        precipiBox.setPlay(this.isPlay())
        precipiBox.setSize(this.getWidth(), this.getHeight())
        this.addChild(precipiBox)
        this.precipiBox = precipiBox
        getStageModel().onChange.add(onStageModelChange)
    }

    /**
     * Subclass contributions are added first, then the root part's preload task if it has one. The
     * composite is returned without being started.
     */
    fun createPreloadTask(stage: YoStage): Task {
        val task = CompositeTask()
        task.setName("Landscape preload, landscape=" + this)
        doContributePreloadTask(task, stage)
        val rootTask = rootPart.requestCompositePreloadTask()
        if (rootTask != null) {
            task.add(rootTask)
        }
        return task
    }

    /**
     * Undoes attach: it removes both change listeners and disposes the PrecipiBox before detaching
     * the root part and calling the subclass hook.
     */
    fun detach() {
        getStageModel().onChange.remove(onStageModelChange)
        info?.onChange?.remove(onInfoChange)
        precipiBox?.dispose()
        this.rootPart.detach()
        this.doDetach()
    }

    protected fun doAttach() {}

    protected open fun doDetach() {}

    /**
     * Play state reaches the root part and, once attached, the precipitation box.
     */
    override fun doContentPlay(play: Boolean) {
        this.rootPart.setPlay(play)
        precipiBox?.setPlay(play)
    }

    fun opened() {
        this.rootPart.opened()
    }

    fun specialEvent(name: String?) {
        this.rootPart.specialEvent(name)
    }

    /**
     * For each role, an unfinished atlas task is cancelled and any atlas it holds is disposed,
     * along with any built sprite source, before the base dispose runs.
     */
    override fun doDispose() {
        this.contentTask.onErrorSignal.removeListener(onContentError)
        var task = horseAtlasTasks[0]
        if (task!=null) {
            if (!task.isFinished()) {
                task.cancel()
            }
            task.getAtlas()?.dispose()
        }
        task = horseAtlasTasks[1]
        if (task!=null) {
            if (!task.isFinished()) {
                task.cancel()
            }
            task.getAtlas()?.dispose()
        }
        var source = horseSources[0]
        if (source!=null) {
            source.dispose()
        }
        source = horseSources[1]
        if (source!=null) {
            source.dispose()
        }
        super.doDispose()
    }

    fun dispatchHostEvent(event: LandscapeHostEvent) {
        onHostEvent.dispatch(event)
    }

    /**
     * The root part is disposed before the container disposes its children.
     */
    override fun doBeforeChildrenDispose() {
        this.rootPart.dispose()
    }

    /**
     * The precipitation box is resized to follow this landscape's size.
     */
    override fun doLayout() {
        this.rootPart.layout()
        precipiBox?.setSize(this.getWidth(), this.getHeight())
    }

    // Inserts mc in front of the first visible child that is closer than the given distance
    fun nestAtDistance(parent: Container, mc: DisplayObject, distance: Float) {
        // Invisible children are always stepped over. A child's pseudoZ, when it is not NaN, is
        // converted to meters through pixelsPerMeter and replaces its distance. Example: visible
        // children at 100, 50 and 20 with distance 40 stop the loop at index 2, so mc is inserted
        // between 50 and 20. If no child is closer, mc goes at the end.
        var insertIndex = 0
        var n = parent.getChildren().size
        for (i in 0 until n) {
            val child = parent.getChildAt(i)
            if(child.isVisible()) {
                var z = child.distance
                if (!java.lang.Float.isNaN(child.pseudoZ)) {
                    z = child.pseudoZ / this.getView().pixelsPerMeter
                }
                if (z < distance) {
                    break
                }
            }
            insertIndex++
        }
        parent.addChildAt(mc, insertIndex)
    }

    /**
     * True only while content-task errors are waiting to be resumed.
     */
    fun haveContentTasks(): Boolean {
        if (contentErrorEvents.size == 0) {
            return false
        }
        return true
    }

    /**
     * The list is swapped out before the loop, so errors raised during a resume collect in the
     * fresh list instead of the one being iterated. Events without an error handler are dropped.
     */
    fun resumeContentTasks(reloadSeason: Boolean, launchActivity: Boolean) {
        if (contentErrorEvents.size == 0) {
            return
        }
        val events = contentErrorEvents
        contentErrorEvents = ArrayList()
        val n = events.size
        for (i in 0 until n) {
            val e = events[i]
            val handler = e.getErrorHandler()
            handler?.resume(reloadSeason, launchActivity)
        }
    }

    override fun toString(): String {
        return super.toString()
    }

    /**
     * A cached source is returned synchronously. A finished task resolves at once. Otherwise a
     * one-shot listener removes itself on finish, and the task is started only if it is not
     * already running. If no task exists for the role, the callback is never called.
     */
    fun requestHorseSource(role: Int, callback: SpriteSource.Callback) {
        if (horseSources[role] != null) {
            callback.onReady(horseSources[role])
            return
        }
        val task = horseAtlasTasks[role] ?: return
        if (task.isFinished()) {
            requestHorseSource(role, task, callback)
            return
        }
        task.onFinishSignal.add(object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                task.onFinishSignal.removeListener(this)
                requestHorseSource(role, task, callback)
            }
        })
        if (!task.isRunning()) {
            task.start()
        }
    }

    /**
     * A null atlas is passed to the callback without caching anything, so a later request tries
     * again. Otherwise the built source is cached for getHorseSource.
     */
    private fun requestHorseSource(role: Int, task: AtlasLoadTask, callback: SpriteSource.Callback) {
        task.requestAtlas(object : AtlasLoadTask.Callback {
            override fun onReady(atlas: TextureAtlas?) {
                if (atlas == null) {
                    callback.onReady(null)
                    return
                }
                horseSources[role] = Horse.createHorseSource(role, atlas)
                callback.onReady(horseSources[role])
            }
        })
    }
}
