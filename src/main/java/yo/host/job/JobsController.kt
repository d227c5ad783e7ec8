/*
 * Keeps the platform JobScheduler's periodic weather-update jobs matched to what the host needs
 * right now. syncJobs builds a map of wanted jobs, keyed "locationId/requestId", from the ongoing
 * notification, the installed wallpaper and each widget. It then walks the pending jobs, keeping
 * matching periodic WeatherJobService jobs and cancelling the others, and schedules whatever is
 * left in the map under free job ids. startListening runs a first sync and then subscribes
 * listeners, so notification, wallpaper, widget, remote config and options changes each trigger
 * another sync, which also recomputes the current and forecast flags.
 */
package yo.host.job

import android.annotation.TargetApi
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import rs.lib.mp.Logger
import lib.core.platform.features.JobFeatures
import rs.lib.mp.ErrorReporter
import rs.lib.mp.ThrowableUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.util.RsUtil
import yo.host.Host
import yo.host.model.features.HostFeatures
import yo.lib.model.repository.Options
import yo.lib.mp.model.location.LocationIds

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class JobsController() {
    /**
     * Cleared by remoteConfigListener; while false and JobFeatures is on, syncJobs cancels every
     * pending job it gets back from the scheduler and schedules nothing.
     */
    private var enabled = true
    /**
     * Default is 60 * 1000 * 15 = 900000 ms, fifteen minutes; scheduleWeatherUpdate overwrites it
     * from remote config before each build.
     */
    private var updateInterval: Long = (60 * 1000 * 15).toLong()
    /**
     * Reset on each sync, then set when the notification or wallpaper is on or any widget uses
     * "#home".
     */
    private var currentEnabled = false
    /**
     * Reset on each sync, then set for the home notification or wallpaper when forecasts are
     * supported, or for a "#home" widget of type 3 or 6.
     */
    private var forecastEnabled = false
    /**
     * Looked up from the host context on every access; nothing is cached.
     */
    val jobScheduler: JobScheduler
        get() {
            val host = Host.geti()
            return host.context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        }
    val isForecastEnabled: Boolean
        get() = forecastEnabled
    val isCurrentEnabled: Boolean
        get() = currentEnabled

    /**
     * Returns null for a null list even on N and later; there the scheduler is asked by id, and an
     * IllegalArgumentException is reported with the id and treated as not found, while older
     * versions scan the list.
     */
    private fun findPendingJob(jobId: Int, jobs: List<JobInfo>?): JobInfo? {
        if (jobs == null) {
            return null
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return try {
                jobScheduler.getPendingJob(jobId)
            } catch (e: IllegalArgumentException) {
                ErrorReporter.setParam("jobId", jobId)
                ErrorReporter.report(e)
                null
            }
        }
        for (info in jobs) {
            if (info.id == jobId) {
                return info
            }
        }
        return null
    }

    /**
     * A NullPointerException or IllegalArgumentException is logged with jobCounter, both stacks
     * and the log history, and gives null; syncJobs then skips the keep-or-cancel pass and
     * nextFreeJobId skips its lookups.
     */
    private val pendingJobs: List<JobInfo>?
        get() = try {
            jobScheduler.allPendingJobs
        } catch (e: NullPointerException) {
            Logger.warn(
                "JobsController.getAllPendingJobs(), NullPointerException, findPendingJob() skipped",
                """
                , ourJobCounter=$jobCounter, stack...
                ${ThrowableUtil.currentStackTrace()}, caused by...
                ${ThrowableUtil.stackTraceToString(e)}
                log...
                ${Logger.history}
                """.trimIndent()
            )
            null
        } catch (e: IllegalArgumentException) {
            Logger.warn(
                "JobsController.getAllPendingJobs(), IllegalArgumentException, validateWeatherJobs() skipped",
                """
                , ourJobCounter=$jobCounter, stack...
                ${ThrowableUtil.currentStackTrace()}, caused by...
                ${ThrowableUtil.stackTraceToString(e)}
                log...
                ${Logger.history}
                """.trimIndent()
            )
            null
        }

    /**
     * clientItem is nullable in the signature but rejected at construction; mapKey uses the same
     * "locationId/requestId" form that syncJobs rebuilds from a pending job's extras, for example
     * "#home/current".
     */
    private class JobSpec(locationId: String, requestId: String, clientItem: String?) {
        val locationId: String
        val requestId: String
        val clientItem: String

        init {
            if (clientItem == null) throw IllegalArgumentException("clientItem must not be null")
            this.locationId = locationId
            this.requestId = requestId
            this.clientItem = clientItem
        }

        val mapKey: String
            get() = locationId + "/" + requestId
    }

    /**
     * jobCounter grows before the attempt, so it counts failed attempts too; an
     * IllegalStateException is swallowed and the caller ignores the returned result.
     */
    private fun scheduleJob(jobId: Int, builder: JobInfo.Builder, contextString: String): Int {
        // RESULT_SUCCESS stays the result when schedule() throws.
        var result = JobScheduler.RESULT_SUCCESS
        jobCounter++
        try {
            result = jobScheduler.schedule(builder.build())
        } catch (e: IllegalArgumentException) {
            // setPersisted(true) makes schedule() throw when the app lacks the
            // RECEIVE_BOOT_COMPLETED permission; that case returns RESULT_SUCCESS without a crash
            // report.
            if (checkNotNull(e.message).contains("RECEIVE_BOOT_COMPLETED")) {
                return JobScheduler.RESULT_SUCCESS
            }
            ErrorReporter.setParam("message", "JobsController.scheduleJob(), IllegalArgumentException")
            ErrorReporter.setParam("jobId", "" + jobId)
            ErrorReporter.setParam("contextString", contextString)
            ErrorReporter.setParam("ourJobCounter", "" + jobCounter)
            ErrorReporter.report(e)
        } catch (e: IllegalStateException) {
            // ignored, the default result is returned
        }
        return result
    }

    /**
     * Rejects a null locationId and one that normalizes to empty. The interval is remote-config
     * minutes times 60000, so 30 gives 1800000 ms. The extras written here are what syncJobs reads
     * back to match existing jobs.
     */
    private fun scheduleWeatherUpdate(jobId: Int, locationId: String?, requestId: String?, clientItem: String?) {
        requireNotNull(locationId) { "locationId is null" }
        if (RsUtil.equal(LocationIds.normalize(locationId), "")) throw IllegalArgumentException("locationId is an empty string")
        updateInterval = Host.geti().remoteConfig.getInt("job_controller_update_interval_minutes") * 60000L
        val builder =
            JobInfo.Builder(jobId, ComponentName(Host.geti().context.packageName, WeatherJobService::class.java.name))
        builder.setPersisted(true)
        builder.setPeriodic(updateInterval)
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        val extras = PersistableBundle()
        extras.putString("locationId", locationId)
        extras.putString("requestId", requestId)
        extras.putString("clientItem", clientItem)
        builder.setExtras(extras)
        val host = Host.geti()
        scheduleJob(
            jobId, builder, "scheduleOngoingWeatherUpdate(), locationId=" + locationId + ", requestId=" + requestId + ", clientItem=" + clientItem + ", host.packageName=" + host.context.packageName
        )
    }

    private fun syncJobs() {
        var jobs: List<JobInfo>? = null
        // Without JobFeatures, jobs stays null, so nothing is cancelled, and the function returns
        // before scheduling; only the flags are updated.
        if (JobFeatures.enabled) {
            jobs = pendingJobs
            if (!enabled) {
                if (jobs != null && jobs.isNotEmpty()) {
                    for (job in jobs) {
                        jobScheduler.cancel(job.id)
                    }
                }
                return
            }
        }
        val model = Host.geti().model
        val map: MutableMap<String, JobSpec> = HashMap()
        val notificationEnabled = Host.geti().isOngoingNotificationOn()
        val wallpaperEnabled = Host.geti().isWallpaperInstalled()
        var contextString: String? = null
        if (wallpaperEnabled) contextString = "wallpaper"
        // Assigned after the wallpaper case, so when both are on the notification wins as
        // clientItem.
        if (notificationEnabled) contextString = "notification"
        this.currentEnabled = false
        this.forecastEnabled = false
        if (notificationEnabled || wallpaperEnabled) {
            this.currentEnabled = true
            val spec = JobSpec("#home", "current", contextString)
            map[spec.mapKey] = spec
            if (HostFeatures.isForecastSupported) {
                this.forecastEnabled = true
                val spec = JobSpec("#home", "forecast", contextString)
                map[spec.mapKey] = spec
            }
        }
        val widgets = model.widgetRepository.getWidgets()
        var i = 0
        val n = widgets.size
        while (i < n) {
            val widget = widgets[i]
            // Only the exact "#home" id marks the home flags; the map key uses the id passed
            // through LocationIds.fromWidget.
            val isHome = "#home" == widget.locationId
            if (isHome) {
                this.currentEnabled = true
            }
            val locationId = LocationIds.fromWidget(widget.locationId)
            var key = locationId + "/current"
            // An existing entry is kept, so the notification or wallpaper spec wins over "widget",
            // and several widgets for one location share a single job.
            map[key] = map[key] ?: JobSpec(locationId, "current", "widget")
            val widgetType = widget.widgetType
            // Widget types 3 and 6 also need a forecast job for their location.
            if (widgetType == 3 || widgetType == 6) {
                if (isHome) {
                    this.forecastEnabled = true
                }
                key = locationId + "/forecast"
                map[key] = map[key] ?: JobSpec(locationId, "forecast", "widget")
            }
            i++
        }
        // nextFreeJobId increments before checking, so the first id tried is 2.
        var jobId = 1
        // keep the periodic weather jobs that are still wanted, cancel the rest
        if (jobs != null) {
            for (job in jobs) {
                val id = job.id
                val className = WeatherJobService::class.java.name
                val service = job.service
                // Only periodic jobs run by WeatherJobService are matched; other pending jobs are
                // left alone here.
                if (className != service.className || !job.isPeriodic) {
                    continue
                }
                val extras = job.extras
                val jobLocationId = extras.getString("locationId") as String
                val jobRequestId = extras.getString("requestId") as String
                val key = jobLocationId + "/" + jobRequestId
                // Removing the match leaves the map holding only jobs that still need scheduling,
                // so a kept job is not scheduled twice.
                if (map.containsKey(key)) {
                    map.remove(key)
                    continue
                }
                jobScheduler.cancel(id)
            }
        }
        if (!JobFeatures.enabled) return
        for (entry in map.entries) {
            val spec = entry.value
            // Passing the last id forward gives each new job a higher id than the one before; with
            // a null list the ids simply go up by one.
            jobId = nextFreeJobId(jobId, jobs)
            scheduleWeatherUpdate(jobId, spec.locationId, spec.requestId, spec.clientItem)
        }
    }

    /*
     * Finds the next free position for a newly scheduled job.
     */
    fun nextFreeJobId(minId: Int, jobs: List<JobInfo>?): Int {
        // With a null list, returns minId + 1 unchecked. Otherwise it tries up to 1000 ids in
        // turn. For example, minId 1 with ids 2 and 3 pending returns 4. On N and later each id is
        // checked against the scheduler rather than the list.
        var minId = minId
        if (jobs == null) {
            return minId + 1
        }
        val n = 1000
        for (i in 0 until n) {
            minId++
            if (null == findPendingJob(minId, jobs)) {
                return minId
            }
        }
        // Reached only when all 1000 ids after minId are taken.
        throw RuntimeException("Too many jobs tried, n=$n")
    }

    /**
     * Needs a loaded host model, since syncJobs reads widgets from it; the stack is logged so each
     * call can be traced.
     */
    fun rescheduleJobs() {
        val host = Host.geti()
        if (!host.isModelLoaded) {
            throw IllegalStateException("HostModel is not loaded yet")
        }
        Logger.warn("Jobs.rescheduleJobs()", ThrowableUtil.currentStackTrace())
        syncJobs()
    }

    /**
     * Syncs once before subscribing, so the jobs reflect the present state even if no event ever
     * fires.
     */
    fun startListening() {
        syncJobs()
        val model = Host.geti().model
        Host.geti().ongoingNotificationSwitch.add(ongoingNotificationListener)
        Host.geti().wallpaperInstalledSwitch.add(wallpaperInstalledListener)
        model.widgetRepository.onChange.add(widgetInfosListener)
        Host.geti().remoteConfig.onChange.add(remoteConfigListener)
        Options.getRead().onChange.add(optionsListener)
    }

    /**
     * Each listener logs the change and re-runs the full sync; no listener schedules or cancels a
     * single job itself.
     */
    private val ongoingNotificationListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val notificationEnabled = Host.geti().isOngoingNotificationOn()
            Logger.info("onOngoingNotificationSwitch(), b=" + notificationEnabled)
            syncJobs()
        }
    }
    private val wallpaperInstalledListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val installed = Host.geti().isWallpaperInstalled()
            Logger.info("onWallpaperInstalledSwitch(), b=" + installed)
            syncJobs()
        }
    }
    private val widgetInfosListener: EventListener<Any> = object : EventListener<Any> {
        override fun onEvent(event: Any?) {
            Logger.info("onWidgetInfosChange()")
            syncJobs()
        }
    }
    private val remoteConfigListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // Counts as unsupported only once the remote config is loaded and the flag is true, so
            // before loading the controller stays enabled.
            val unsupported = Host.geti().remoteConfig.let { it.loaded && it.getBoolean("disable_job_controller_if_aggressive_background_download_allowed") }
            enabled = !unsupported
            syncJobs()
        }
    }
    private val optionsListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            syncJobs()
        }
    }

    companion object {
        /**
         * Shared by every instance through the companion object; it is only written into error
         * reports and log warnings.
         */
        private var jobCounter: Long = 0
    }
}
