package com.mirivia.app720.apps

import android.os.AsyncTask
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.mirivia.app720.AppsSyncTask
import com.mirivia.app720.DownloadResult
import com.mirivia.app720.api.App360Api
import com.mirivia.app720.base.BaseActivity
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.requests.c
import d.a.a.f_2
import data.local.db.query.AppsQuery
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

/**
 * Polls for app updates while the lifecycle is started. Timer and requests are torn down on stop.
 */
class Apps360UpdateLifecycle(val activity: BaseActivity): LifecycleObserver, AppUpdateListener {

    override fun onAppUpdateState(appUpdateState: DownloadResult) {

    }

    private var task: AppsSyncTask? = null
    private var request: Request? = null
    private var active = false
    private var timer: Timer? = null
    private var timerTask: TimerTask? = null

    // Timer: polls for app updates every 30 seconds
    fun startTimer() {
        val task = object: TimerTask() {
            override fun run() {
                // The Timer runs on its own thread, so the work hops to the UI thread. Ticks are
                // skipped once the database is closed.
                activity.runOnUiThread {
                    if (activity.dao.database.isClosed) return@runOnUiThread
                    this@Apps360UpdateLifecycle.request?.c()
                    // Starts a fetch only when no sync task exists or the last one is not running,
                    // so syncs never overlap.
                    if (this@Apps360UpdateLifecycle.task == null ||
                        this@Apps360UpdateLifecycle.task?.status != AsyncTask.Status.RUNNING) {
                        // An empty app table forces a full download (time 0, with progress
                        // dialog). Otherwise only changes since the stored last update time are
                        // fetched.
                        val updateTimeInSeconds = if (AppsQuery.all(activity.dao.database).count() == 0L) 0L else activity.myPreferenceManager.lastAppsUpdateTime
                        this@Apps360UpdateLifecycle.fetchAppsUpdate(updateTimeInSeconds, updateTimeInSeconds == 0L)
                    }
                }
            }
        }

        timerTask = task
        timer = Timer().apply {
            // First run fires at once, then every 30 * 1000 = 30,000 ms.
            scheduleAtFixedRate(task, 0L, 30 * 1000L)
        }
    }

    private fun cancelTimer() {
        timer?.cancel()
        timer?.purge()
    }

    // Fetch

    fun cancelRequests() {
        request?.c()
        task?.cancel(false)
    }

    // Becoming active

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun start() {
        active = true
        startTimer()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stop() {
        // Cleared first so a response arriving after stop does not start an AppsSyncTask.
        active = false
        cancelTimer()
        cancelRequests()
    }

    private fun fetchAppsUpdate(updateTimeInSeconds: Long, showProgress: Boolean) {
        val calendar = Calendar.getInstance()
        // Epoch seconds minus one, taken before the request, e.g. 5,000 ms gives 4.
        val lastUpdateTime = calendar.timeInMillis / 1000 - 1
        l.a.a.a("Apps").a("getAppsUpdate - updateTimeInSeconds: $updateTimeInSeconds")
        val progressDialog: f_2? = if (showProgress) {
            f_2.e_2(activity).D(
                if (updateTimeInSeconds == 0L) "Téléchargement des applications" else "Téléchargement des mise à jour d'applications"
            ).f("Veuillez patienter..").b(false).z(true, 100).B()
        } else null
        request = App360Api.fetchPlatformApps(updateTimeInSeconds.toString()).s { _, _, result ->
            if (activity.dao.database.isClosed) return@s
            // Failure to close the dialog must not stop the result from being handled.
            try {
                progressDialog?.cancel()
            } catch (e: Exception) {}

            val data = result.a()
            val error = result.b()

            when {
                data != null && error == null -> {
                    // Data is only saved while started; otherwise the result is logged and
                    // discarded.
                    if (active) {
                        l.a.a.a("Apps").a("getAppsUpdate - activity active")
                        val progressDialog2 = f_2.e_2(activity).D(
                            if (updateTimeInSeconds == 0L) "Enregistrement des données" else "Mise à jour des données"
                        ).f("Veuillez patienter..").b(false).A(false, 100, true).a()

                        l.a.a.a("Apps").d("data : $data")
                        task = AppsSyncTask(activity, this, activity.myPreferenceManager,
                            progressDialog2, data, updateTimeInSeconds, lastUpdateTime, showProgress).apply { execute() }
                    } else
                        l.a.a.a("Apps").a("getAppsUpdate - activity not active")
                }
                error != null ->
                    l.a.a.a("Apps").a("getAppsUpdate - ${error.d().f()}")
                else ->
                    l.a.a.a("Apps").a("getAppsUpdate - request failed")
            }
        }
    }

}
