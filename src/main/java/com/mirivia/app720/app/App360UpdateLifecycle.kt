/*
 * Ties periodic app-update checks and a preference listener to the activity's lifecycle. On start
 * it registers a change listener on an asynchronously queried BusinessProfile, which pushes
 * language, title, theme and verification changes into the activity. If updates are enabled, it
 * also starts a timer that runs performUpdateCheck on the UI thread every 90 seconds. Each check
 * cancels in-flight requests and sends an update query. A positive reply starts
 * activity.getAppUpdate, a negative one resumes pending downloads, and a Play Store flag may show
 * a dialog at most once a day. On stop everything is torn down in reverse.
 */
package com.mirivia.app720.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.content.model.BusinessProfile
import app.download.queryAppPreference
import app.download.queryNotDownloadedAndNotOnDemand
import com.mirivia.app720.api.App360Api
import com.mirivia.app720.app.features.user.UserFragment
import com.mirivia.app720.helper.OneSignalHelper
import com.mirivia.theswanhotelcollection.R
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.requests.tryCancel
import com.github.kittinunf.result.Result
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import io.realm.ObjectChangeSet
import io.realm.RealmObjectChangeListener
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

class App360UpdateLifecycle(val activity: AppActivity) : LifecycleObserver {

    companion object {
        /**
         * The period between checks is 90 seconds, and the first check runs at once because
         * startTimer schedules it with a delay of 0.
         */
        private const val checkIntervalMs = 90L * 1000L
    }

    /**
     * This is null until startTimer runs. stopTimer cancels it but does not reset it, and a later
     * startTimer replaces it.
     */
    private var refreshTimer: Timer? = null
    private lateinit var refreshTask: TimerTask

    /**
     * These hold the in-flight update query and the download it may start, and both are cancelled
     * before each new check and in cancelAll.
     */
    private var updateRequest: Request? = null
    private var downloadRequest: Request? = null
    /**
     * resumeDownloads replaces this each time it launches a new task.
     */
    private var downloadTask: ExecutorTask? = null

    /**
     * This is true between ON_START and ON_STOP. It gates both the handling of update replies and
     * resumeDownloads, so a reply that arrives after stop is only logged.
     */
    private var started = false

    /**
     * This holds the BusinessProfile that carries the listener, so the next start or stop can
     * remove its listeners.
     */
    private var realm: BusinessProfile? = null
    /**
     * When false, start launches no timer, and an available update is logged but not downloaded.
     */
    var updatesEnabled = true

    /**
     * Only appId and the timestamp go into the query. lang, forceCheck and appName are passed on
     * to activity.getAppUpdate only when an update must be downloaded.
     */
    private fun checkForAppUpdate(appId: Long, updateTimeInSeconds: Long, lang: String, forceCheck: Boolean, appName: String) {
        Timber.tag("App360").d("checkForAppUpdate - appId: $appId, updateTimeInSeconds: $updateTimeInSeconds, lang=$lang")
        updateRequest = App360Api.checkUpdate(
            appId.toString(),
            updateTimeInSeconds.toString(),
            "theswanhotelcollection"
        ).responseString { _: Request, _: Response, result: Result<String, FuelError> ->
            val (body, error) = result
            // These stay null if parsing throws, and then neither the download branch nor the
            // dialog branch runs.
            var updateAvailable: Boolean? = null
            var updatePlayStore: Boolean? = null
            // A blank body counts as a failure and falls through to the last else.
            if (error == null && body != null && !body.isBlank()) {
                if (this@App360UpdateLifecycle.started) {
                    val updateResponse: JSONObject
                    try {
                        updateResponse = JSONObject(body)
                        // getJSONObject and getBoolean throw JSONException when a key is missing,
                        // which leaves updateAvailable null.
                        updateAvailable = updateResponse.getJSONObject("response")?.getBoolean("update") ?: false
                        // A newer build on the Play Store than this one
                        updatePlayStore = (updateResponse.getJSONObject("response")?.optLong("android_version_code")
                                ?: 0L) > 602
                    } catch (e: JSONException) {
                        Timber.tag("App360").e(e.message ?: "")
                    }
                    if (updateAvailable != null) {
                        if (updateAvailable) {
                            Timber.tag("App360").d("checkForAppUpdate - update available")
                            if (updatesEnabled) {
                                Timber.tag("App360").d("checkForAppUpdate - update available && allow updateApp")
                                // The completion callback is empty. The returned request is kept
                                // so that the next check and cancelAll can cancel it.
                                downloadRequest = activity.getAppUpdate(
                                    appId,
                                    updateTimeInSeconds,
                                    lang,
                                    forceCheck,
                                    appName
                                ) {}
                            } else {
                                Timber.tag("App360").d("checkForAppUpdate - update available but disallow updateApp")
                            }
                        } else {
                            Timber.tag("App360").d("checkForAppUpdate - update not available")
                            // With no update pending, the items not yet downloaded are fetched
                            // now.
                            resumeDownloads()
                        }
                        // This is checked independently of updateAvailable, so the dialog can
                        // appear whether or not an in-app update was found.
                        if (updatePlayStore == true) {
                            val currentDate = Calendar.getInstance()
                            // Show the Play Store dialog at most once a day
                            if (currentDate.timeInMillis > activity.myPreferenceManager.lastNewAppVersionDialogOpened + 24 * 60 * 60 * 1000) {
                                // The time is stored before the dialog shows, so any check within
                                // the next 86,400,000 ms skips it even if the user taps the
                                // negative button.
                                activity.myPreferenceManager.setLastNewAppVersionDialogOpened()
                                MaterialDialog.Builder(activity).apply {
                                    title(R.string.new_app_playstore_dialog_title)
                                    content(
                                        activity.getString(
                                            R.string.new_app_playstore_dialog_content,
                                            "Maple Lodge Group"
                                        )
                                    )
                                    negativeText(R.string.new_app_playstore_dialog_negative_text)
                                    positiveText(R.string.new_app_playstore_dialog_positive_text)
                                    onPositive(object : MaterialDialog.SingleButtonCallback {
                                        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                            val appPackageName = activity.packageName
                                            try {
                                                // The market: scheme is tried first. If no activity
                                                // handles it, the ActivityNotFoundException branch
                                                // opens the web URL instead.
                                                activity.startActivity(
                                                    Intent(
                                                        Intent.ACTION_VIEW,
                                                        Uri.parse("market://details?id=$appPackageName")
                                                    )
                                                )
                                            } catch (anfe: ActivityNotFoundException) {
                                                activity.startActivity(
                                                    Intent(
                                                        Intent.ACTION_VIEW,
                                                        Uri.parse(
                                                            "https://play.google.com/store/apps/details?id=$appPackageName"
                                                        )
                                                    )
                                                )
                                            }
                                        }
                                    })
                                    // The dialog cannot be dismissed by back or by an outside tap,
                                    // so the user must pick a button.
                                    cancelable(false)
                                    show()
                                }
                            }
                        }
                    }
                } else {
                    Timber.tag("App360").e("checkForAppUpdate - activity not active")
                }
            } else if (error != null) {
                // The log prefers the HTTP response message, then the error message, then the
                // status code.
                Timber.tag("App360").e("checkForAppUpdate - ${error.response.responseMessage.let { if (it.isBlank()) null else it } ?: error.message ?: error.response.statusCode}")
            } else {
                Timber.tag("App360").e("checkForAppUpdate - request failed")
            }
        }
    }

    /**
     * Unlike performUpdateCheck, this also cancels the download task and shuts down its executor.
     * stop calls it.
     */
    fun cancelAll() {
        updateRequest?.tryCancel()
        downloadRequest?.tryCancel()
        downloadTask?.cancel(false)
        downloadTask?.executor?.shutdownNow()
    }

    /**
     * Cancelling first keeps at most one check and one download in flight. forceCheck is true when
     * the stored timestamp is 0 or a pending link is set.
     */
    fun performUpdateCheck() {
        updateRequest?.tryCancel()
        downloadRequest?.tryCancel()
        activity.dao.realm.refresh()
        activity.appPreferences.let { prefs ->
            checkForAppUpdate(
                prefs.localId,
                prefs.timestamp,
                activity.myPreferenceManager.getLanguageForApp(prefs.localId),
                prefs.timestamp == 0L || activity.pendingLink != null,
                prefs.appName
            )
        }
    }

    /**
     * purge drops the cancelled task from the timer's queue.
     */
    fun stopTimer() {
        refreshTimer?.cancel()
        refreshTimer?.purge()
    }

    /**
     * This runs only while started. It cancels the current task and starts a new one only if some
     * items are neither downloaded nor on demand. For example, 0 remaining leaves downloadTask
     * cancelled and not replaced.
     */
    fun resumeDownloads() {
        if (started) {
            downloadTask?.cancel(false)
            val remaining = activity.dao.realm.queryNotDownloadedAndNotOnDemand().count()
            Timber.tag("remaining downloads").d(remaining.toString())
            if (remaining > 0) {
                downloadTask = ExecutorTask(activity).apply {
                    execute()
                }
            }
        }
    }

    fun startTimer() {
        // TimerTask.run executes on the timer's own thread, so the check is posted to the UI
        // thread. A closed Realm skips that run.
        refreshTask = object : TimerTask() {
            override fun run() {
                activity.runOnUiThread(object : Runnable {
                    override fun run() {
                        if (!activity.dao.realm.isClosed()) {
                            performUpdateCheck()
                        }
                    }
                })
            }
        }
        val timer = Timer()
        timer.schedule(refreshTask, 0, checkIntervalMs)
        refreshTimer = timer
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun start() {
        started = true
        // Listeners of the previous profile are removed so that repeated starts do not stack
        // callbacks.
        realm?.removeAllChangeListeners()
        // findFirstAsync returns at once with an object not yet loaded, and the listener fires
        // when data arrives or changes.
        val preferences = activity.dao.realm.queryAppPreference().findFirstAsync() as BusinessProfile
        preferences.addChangeListener(object : RealmObjectChangeListener<BusinessProfile> {
            override fun onChange(element: BusinessProfile, changeSet: ObjectChangeSet?) {
                // An object that is no longer valid is ignored.
                if (!element.isValid()) {
                    return
                }
                val lang = element.currentLanguage
                val id = element.localId
                OneSignalHelper.updateLanguageAndPlatform(id, lang, "theswanhotelcollection")
                activity.setAppPreferences(element)
                activity.menuEstablishment.title = element.appName
                // The language menu shows only when there is more than one language, so one
                // language hides it.
                activity.menuItemLang.isVisible = element.languages.size > 1
                // The theme is applied when changeSet is null or when headerStyle changed, not on
                // every change.
                if (changeSet == null || changeSet.isFieldChanged("headerStyle")) {
                    activity.applyThemeColors(element)
                }
                // Verification handling runs only when isVerified actually changed, never on a
                // null changeSet.
                if (changeSet != null && changeSet.isFieldChanged("isVerified")) {
                    // When UserFragment is shown, onBackStackChanged is called.
                    if (activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is UserFragment) {
                        activity.onBackStackChanged()
                    }
                    // A newly verified user with no connected user record is sent to the widget
                    // screen.
                    if (element.isVerified && activity.dao.salesHoursDao.queryConnectedUsers().findFirst() == null) {
                        OnClickManager.instance.openWidgetScreen(activity)
                    }
                }
            }
        })
        realm = preferences
        // Without updates enabled, no periodic check ever runs.
        if (updatesEnabled) {
            startTimer()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stop() {
        // The flag is cleared first, so a reply still in flight is only logged.
        started = false
        realm?.removeAllChangeListeners()
        stopTimer()
        // Both requests and the download task are cancelled after the timer stops, so no new check
        // can start in between.
        cancelAll()
    }
}
