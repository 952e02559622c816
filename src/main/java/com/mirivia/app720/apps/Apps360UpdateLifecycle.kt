/*
 * Polls the platform API for app updates every 30 seconds while its activity is started, and
 * passes each successful response to an AppsSyncTask. On ON_START, start() sets the active flag
 * and schedules the timer; on ON_STOP, stop() clears the flag and cancels both the timer and any
 * pending work. Each tick runs on the UI thread. It cancels the previous request and fetches again
 * only if no sync task is still running. The response callback drops the data unless the activity
 * is still active.
 */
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
import app.download.queryApps
import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.core.requests.tryCancel
import timber.log.Timber
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

class Apps360UpdateLifecycle(val activity: BaseActivity): LifecycleObserver, AppUpdateListener {

    override fun onAppUpdateState(appUpdateState: DownloadResult) {

    }

    /**
     * Most recent sync task; the timer checks its status so that a second sync never starts while
     * one is RUNNING.
     */
    private var task: AppsSyncTask? = null
    /**
     * Most recent HTTP request; it is cancelled on every tick and in cancelRequests().
     */
    private var request: Request? = null
    /**
     * True between ON_START and ON_STOP; the response callback reads it before starting a sync.
     */
    private var active = false
    private var timer: Timer? = null
    private var timerTask: TimerTask? = null

    // Timer: polls for app updates every 30 seconds
    fun startTimer() {
        // TimerTask runs on the Timer's own thread, so its body is posted to the UI thread because
        // it touches the DAO and shows dialogs.
        val task = object: TimerTask() {
            override fun run() {
                activity.runOnUiThread {
                    if (activity.dao.database.isClosed) return@runOnUiThread
                    this@Apps360UpdateLifecycle.request?.tryCancel()
                    if (this@Apps360UpdateLifecycle.task == null ||
                        this@Apps360UpdateLifecycle.task?.status != AsyncTask.Status.RUNNING) {
                        // With no stored apps the time is 0, which means a full download with a
                        // progress dialog; otherwise the stored lastAppsUpdateTime is sent and no
                        // dialog is shown.
                        val updateTimeInSeconds = if (activity.dao.realm.queryApps().count() == 0L) 0L else activity.myPreferenceManager.lastAppsUpdateTime
                        this@Apps360UpdateLifecycle.fetchAppsUpdate(updateTimeInSeconds, updateTimeInSeconds == 0L)
                    }
                }
            }
        }

        timerTask = task
        timer = Timer().apply {
            // Delay 0 fires the first check immediately, then every 30000 ms.
            scheduleAtFixedRate(task, 0L, 30 * 1000L)
        }
    }

    private fun cancelTimer() {
        // cancel() stops future runs and purge() drops the cancelled tasks from the queue.
        timer?.cancel()
        timer?.purge()
    }

    // Fetch

    fun cancelRequests() {
        request?.tryCancel()
        // Passing false asks the task to stop without interrupting a doInBackground that is
        // already running.
        task?.cancel(false)
    }

    // Becoming active

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun start() {
        active = true
        // Each start creates a fresh Timer, because a cancelled Timer cannot be rescheduled.
        startTimer()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stop() {
        active = false
        cancelTimer()
        cancelRequests()
    }

    private fun fetchAppsUpdate(updateTimeInSeconds: Long, showProgress: Boolean) {
        val calendar = Calendar.getInstance()
        // Current time in seconds minus one, taken before the request is sent; for example, 10500
        // ms gives 9.
        val lastUpdateTime = calendar.timeInMillis / 1000 - 1
        Timber.tag("Apps").d("getAppsUpdate - updateTimeInSeconds: $updateTimeInSeconds")
        val progressDialog: MaterialDialog? = if (showProgress) {
            MaterialDialog.Builder(activity).title(
                if (updateTimeInSeconds == 0L) "Téléchargement des applications" else "Téléchargement des mise à jour d'applications"
            ).content("Veuillez patienter..").cancelable(false).progress(true, 100).show()
        } else null
        request = App360Api.fetchPlatformApps(updateTimeInSeconds.toString()).responseString { _, _, result ->
            if (activity.dao.realm.isClosed) return@responseString
            try {
                progressDialog?.cancel()
            } catch (e: Exception) {}

            // Fuel's Result: component1 is the response string, component2 is the error; exactly
            // one is expected to be non-null.
            val data = result.component1()
            val error = result.component2()

            when {
                data != null && error == null -> {
                    // If the activity stopped before the response arrived, the data is dropped;
                    // the immediate tick after the next start fetches it again.
                    if (active) {
                        Timber.tag("Apps").d("getAppsUpdate - activity active")
                        val progressDialog2 = MaterialDialog.Builder(activity).title(
                            if (updateTimeInSeconds == 0L) "Enregistrement des données" else "Mise à jour des données"
                        ).content("Veuillez patienter..").cancelable(false).progress(false, 100, true).build()

                        Timber.tag("Apps").i("data : $data")
                        // The second dialog is only built here; it and this listener are handed to
                        // AppsSyncTask, which stores the data.
                        task = AppsSyncTask(activity, this, activity.myPreferenceManager,
                            progressDialog2, data, updateTimeInSeconds, lastUpdateTime, showProgress).apply { execute() }
                    } else
                        Timber.tag("Apps").d("getAppsUpdate - activity not active")
                }
                error != null ->
                    Timber.tag("Apps").d("getAppsUpdate - ${error.response.responseMessage}")
                else ->
                    Timber.tag("Apps").d("getAppsUpdate - request failed")
            }
        }
    }

}
