package com.mirivia.app720.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.content.model.BusinessProfile
import app.content.store.query.queryBusinessProfile
import app.content.store.query.queryNotDownloadedAndNotOnDemand
import com.mirivia.app720.api.App360Api
import com.mirivia.app720.app.features.user.UserFragment
import com.mirivia.app720.helper.OneSignalHelper
import com.mirivia.theswanhotelcollection.R
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.requests.tryCancel
import com.github.kittinunf.result.Result
import d.a.a.b_2
import d.a.a.f_2
import io.realm.ObjectChangeSet
import io.realm.RealmObjectChangeListener
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import org.json.JSONException
import org.json.JSONObject

class App360UpdateLifecycle(val activity: AppActivity) : LifecycleObserver {

    companion object {
        private const val checkIntervalMs = 90L * 1000L
    }

    private var refreshTimer: Timer? = null
    private lateinit var refreshTask: TimerTask

    private var updateRequest: Request? = null
    private var downloadRequest: Request? = null
    private var downloadTask: ExecutorTask? = null

    private var started = false

    private var realm: BusinessProfile? = null
    var updatesEnabled = true

    private fun checkForAppUpdate(appId: Long, updateTimeInSeconds: Long, lang: String, forceCheck: Boolean, appName: String) {
        l.a.a.a("App360").a("checkForAppUpdate - appId: $appId, updateTimeInSeconds: $updateTimeInSeconds, lang=$lang")
        updateRequest = App360Api.checkUpdate(
            appId.toString(),
            updateTimeInSeconds.toString(),
            "theswanhotelcollection"
        ).s { _: Request, _: Response, result: Result<String, FuelError> ->
            val (body, error) = result
            var updateAvailable: Boolean? = null
            var updatePlayStore: Boolean? = null
            if (error == null && body != null && !body.isBlank()) {
                if (this@App360UpdateLifecycle.started) {
                    val updateResponse: JSONObject
                    try {
                        updateResponse = JSONObject(body)
                        updateAvailable = updateResponse.getJSONObject("response")?.getBoolean("update") ?: false
                        // A newer build on the Play Store than this one
                        updatePlayStore = (updateResponse.getJSONObject("response")?.optLong("android_version_code")
                                ?: 0L) > 602
                    } catch (e: JSONException) {
                        l.a.a.a("App360").b(e.message ?: "")
                    }
                    if (updateAvailable != null) {
                        if (updateAvailable) {
                            l.a.a.a("App360").a("checkForAppUpdate - update available")
                            if (updatesEnabled) {
                                l.a.a.a("App360").a("checkForAppUpdate - update available && allow updateApp")
                                downloadRequest = activity.requestAppUpdate(
                                    appId,
                                    updateTimeInSeconds,
                                    lang,
                                    forceCheck,
                                    appName
                                ) {}
                            } else {
                                l.a.a.a("App360").a("checkForAppUpdate - update available but disallow updateApp")
                            }
                        } else {
                            l.a.a.a("App360").a("checkForAppUpdate - update not available")
                            resumeDownloads()
                        }
                        if (updatePlayStore == true) {
                            val currentDate = Calendar.getInstance()
                            // Show the Play Store dialog at most once a day
                            if (currentDate.timeInMillis > activity.myPreferenceManager.getNewAppDialogTime() + 24 * 60 * 60 * 1000) {
                                activity.myPreferenceManager.saveNewAppDialogTime()
                                f_2.e_2(activity).apply {
                                    C(R.string.new_app_playstore_dialog_title)
                                    f(
                                        activity.getString(
                                            R.string.new_app_playstore_dialog_content,
                                            "Maple Lodge Group"
                                        )
                                    )
                                    q(R.string.new_app_playstore_dialog_negative_text)
                                    x(R.string.new_app_playstore_dialog_positive_text)
                                    w(object : f_2.n {
                                        override fun a(dialog: f_2, which: b_2) {
                                            val appPackageName = activity.packageName
                                            try {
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
                                    b(false)
                                    B()
                                }
                            }
                        }
                    }
                } else {
                    l.a.a.a("App360").b("checkForAppUpdate - activity not active")
                }
            } else if (error != null) {
                l.a.a.a("App360").b("checkForAppUpdate - ${error.d().f().let { if (it.isBlank()) null else it } ?: error.message ?: error.d().g()}")
            } else {
                l.a.a.a("App360").b("checkForAppUpdate - request failed")
            }
        }
    }

    fun cancelAll() {
        updateRequest?.tryCancel()
        downloadRequest?.tryCancel()
        downloadTask?.cancel(false)
        downloadTask?.executor?.shutdownNow()
    }

    fun performUpdateCheck() {
        updateRequest?.tryCancel()
        downloadRequest?.tryCancel()
        activity.dao.realm.h0()
        activity.appPreferences.let { prefs ->
            checkForAppUpdate(
                prefs.localId,
                prefs.timestamp,
                activity.myPreferenceManager.getLanguage(prefs.localId),
                prefs.timestamp == 0L || activity.pendingLink != null,
                prefs.appName
            )
        }
    }

    fun stopTimer() {
        refreshTimer?.cancel()
        refreshTimer?.purge()
    }

    fun resumeDownloads() {
        if (started) {
            downloadTask?.cancel(false)
            val remaining = queryNotDownloadedAndNotOnDemand(activity.dao.realm).g()
            l.a.a.a("remaining downloads").a(remaining.toString())
            if (remaining > 0) {
                downloadTask = ExecutorTask(activity).apply {
                    execute()
                }
            }
        }
    }

    fun startTimer() {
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
        realm?.qa()
        val preferences = queryBusinessProfile(activity.dao.realm).y() as BusinessProfile
        preferences.addChangeListener(object : RealmObjectChangeListener<BusinessProfile> {
            override fun onChange(element: BusinessProfile, changeSet: ObjectChangeSet?) {
                if (!element.oa()) {
                    throw IllegalStateException(AppActivity.invalidErr())
                }
                val lang = element.currentLanguage
                val id = element.localId
                OneSignalHelper.updateLanguageAndPlatform(id, lang, "theswanhotelcollection")
                activity.setAppPreferences(element)
                activity.menuEstablishment.title = element.appName
                activity.menuItemLang.isVisible = element.languages.size > 1
                if (changeSet == null || changeSet.isFieldChanged("headerStyle")) {
                    activity.applyThemeColors(element)
                }
                if (changeSet != null && changeSet.isFieldChanged("userConnectionRequired")) {
                    if (activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is UserFragment) {
                        activity.onBackStackChanged()
                    }
                    if (element.isVerified && activity.dao.userDao.users().x() == null) {
                        OnClickManager.instance.openWidgetScreen(activity)
                    }
                }
            }
        })
        realm = preferences
        if (updatesEnabled) {
            startTimer()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stop() {
        started = false
        realm?.qa()
        stopTimer()
        cancelAll()
    }
}
