/*
 * Shows a splash screen that makes sure one fixed business profile is stored locally, then opens
 * the link activity. onCreate sets up the view model, observes its viewState to switch between the
 * loading and error panels, and calls checkAndFetch, which the retry button also calls.
 * handleMarqueBlanche opens the link activity straight away if the stored profile has a positive
 * timestamp. If the profile is missing, it first downloads the app list and chooses a language,
 * then calls fetchAppInUpdate0. fetchAppInUpdate0 downloads the configuration and starts an
 * AppUpdateTask stored on the application, whose RUNNING status gates every new fetch.
 */
package com.mirivia.app720.splash

import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.mirivia.app720.AppSignature
import com.mirivia.app720.AppUpdateTask
import com.mirivia.app720.DownloadResult
import com.mirivia.app720.UiState
import com.mirivia.app720.ViewIds
import com.mirivia.app720.app.ResultCallback
import com.mirivia.app720.base.BaseActivity
import com.mirivia.app720.MyApplication
import com.mirivia.app720.api.App360Api
import com.mirivia.app720.helper.UiStyleHelper
import com.mirivia.app720.util2.convertDpToPixel
import com.mirivia.app720.util2.isMobileOrWifiAvailable
import com.mirivia.app720.viewmodel.AppPreferencesViewModel
import com.mirivia.theswanhotelcollection.R
import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.coroutines.awaitResponseResult
import com.github.kittinunf.fuel.core.deserializers.StringDeserializer
import app.download.queryAppPreference as findBusinessProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale

/**
 * Splash activity that also serves as the ResultCallback handed to AppUpdateTask, so update
 * outcomes come back to onAppUpdateStateChanged and onUpdate here.
 */
class SplashActivity : BaseActivity(), ResultCallback {

    /**
     * Shared between the coroutine scope below and the view model built in onCreate, so the single
     * cancel in onDestroy reaches both.
     */
    val job = Job()
    /**
     * Runs on the main dispatcher so getString, dialogs and postViewState run on the UI thread;
     * only the network awaits are moved to IO with withContext.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    /**
     * Assigned in onCreate before the first checkAndFetch call; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appPreferencesViewStateViewModel: AppPreferencesViewModel

    /**
     * The only subtype marks the "update already in progress" failures, so those can be told apart
     * from the plain Exception every other failure carries.
     */
    sealed class App360Exception : Exception() {
        class App30LanguageException : App360Exception()
    }

    /**
     * Entry point for both the first load in onCreate and every tap on the retry button.
     */
    private fun checkAndFetch() {
        // A Notice state and a running update task mean a save is running: a retry or a recreated
        // activity does not start a second one.
        if (appPreferencesViewStateViewModel.viewState.value is UiState.Notice<*> &&
                myApplication.appStore?.status == AsyncTask.Status.RUNNING) return
        handleMarqueBlanche()
    }

    /**
     * Posts a loading notice, then checks inside a coroutine that the database is open and no
     * update task is running. It sends the configuration request on the IO dispatcher and checks
     * both conditions again after the response, because either can change while the request is in
     * flight. Only a successful response with a body starts the update task; every other outcome
     * ends in a Failure state.
     */
    private fun fetchAppInUpdate0(id: Long, language: String) {
        appPreferencesViewStateViewModel.postViewState(
                UiState.Notice(
                        title = getString(R.string.recovery_data)
                )
        )
        scope.launch {
            // A closed database ends the attempt before any network traffic.
            if (dao.database().isClosed) {
                appPreferencesViewStateViewModel.postViewState(
                        UiState.Failure(
                                exception = Exception(),
                                title = getString(R.string.an_error_has_occurred),
                                content = getString(R.string.pleas_try_again_later)
                        )
                )
                return@launch
            }

            val appStore = myApplication.appStore
            val status = appStore?.status
            // Refuses to start a second download while the task stored on the application is still
            // executing.
            if (status == AsyncTask.Status.RUNNING) {
                appPreferencesViewStateViewModel.postViewState(
                        UiState.Failure(
                                exception = App360Exception.App30LanguageException(),
                                title = getString(R.string.an_update_is_already_in_progress),
                                content = getString(R.string.pleas_try_again_later)
                        )
                )
                return@launch
            }

            // Download timestamp in seconds, one second before now
            val calendar = Calendar.getInstance()
            // Integer division drops the milliseconds, so 12345678 ms gives 12345 s, and the
            // subtraction gives 12344.
            val secondsInTimestamp = calendar.timeInMillis / 1000 - 1

            val appId = id.toString()
            val businessId = "0"
            val screenSize = resources.displayMetrics.widthPixels.toString()
            // Takes the first user tied to this app id; when none exists, userId is null and the
            // request is built without a user.
            val user = dao.salesHoursDao.queryUsersByAppId(id).findFirst()
            val userId = user?.id?.toString()
            val appLang = language
            val sha1 = AppSignature.SHA1
            val installDate = myPreferenceManager.getInstallDate(id).toString()
            // Only builds the request; it is sent by awaitResponseResult below.
            val request = App360Api.fetchAppConfig(
                    appId = appId,
                    updateTimeInSeconds = businessId,
                    lang = appLang,
                    width = screenSize,
                    userId = userId,
                    loadOrderHistory = true,
                    lastRemoteMessageId = sha1,
                    installDate = installDate
            )
            // The awaited call yields request, response and result; only the result is kept.
            val (_, _, updateResult) = withContext(Dispatchers.IO) {
                request.awaitResponseResult(StringDeserializer(Charsets.UTF_8))
            }

            // component1 is the body string on success, and component2 is the error on failure;
            // the checks below test both.
            val result = updateResult.component1()
            val error = updateResult.component2()

            // Branch order matters: a closed database or a task that started during the request
            // wins over a successful response, so a finished download never starts a parallel
            // save.
            when {
                dao.database().isClosed -> {
                    appPreferencesViewStateViewModel.postViewState(
                            UiState.Failure(
                                    exception = Exception(),
                                    title = getString(R.string.an_error_has_occurred),
                                    content = getString(R.string.pleas_try_again_later)
                            )
                    )
                }
                myApplication.appStore?.status == AsyncTask.Status.RUNNING -> {
                    appPreferencesViewStateViewModel.postViewState(
                            UiState.Failure(
                                    exception = Exception(),
                                    title = getString(R.string.an_error_has_occurred),
                                    content = getString(R.string.pleas_try_again_later)
                            )
                    )
                }
                // The Notice posted here is what, together with a RUNNING task, makes
                // checkAndFetch ignore further retries.
                error == null && result != null -> {
                    appPreferencesViewStateViewModel.postViewState(
                            UiState.Notice(
                                    title = getString(R.string.saving_data)
                            )
                    )
                    // Storing the new task on the application makes it visible to the RUNNING
                    // checks in this activity and in any recreated instance.
                    val application = application as MyApplication
                    // The downloaded body, chosen language and computed seconds go to the task,
                    // which is executed right after it is stored.
                    application.appStore = AppUpdateTask(
                            this@SplashActivity,
                            this@SplashActivity,
                            id,
                            myPreferenceManager,
                            null,
                            result,
                            0L,
                            language,
                            secondsInTimestamp,
                            false,
                            appPreferencesViewStateViewModel).apply { execute() }
                }
                else -> {
                    // A failed or empty response is reported as a connectivity problem only when
                    // neither mobile data nor Wi-Fi is available; otherwise a generic error is
                    // shown.
                    if (this@SplashActivity.isMobileOrWifiAvailable) {
                        appPreferencesViewStateViewModel.postViewState(
                                UiState.Failure(
                                        exception = Exception(),
                                        title = getString(R.string.an_error_has_occurred),
                                        content = getString(R.string.pleas_try_again_later)
                                )
                        )
                    } else {
                        appPreferencesViewStateViewModel.postViewState(
                                UiState.Failure(
                                        exception = Exception(),
                                        title = getString(R.string.no_wifi_no_mobile_title),
                                        content = getString(R.string.no_wifi_no_mobile_content)
                                )
                        )
                    }
                }
            }
        }
    }

    /**
     * Decides between opening the link activity, resuming a stored profile, and downloading the
     * app list to choose a content language before fetching the configuration.
     */
    private fun handleMarqueBlanche() {
        // Marque blanche id
        val appId = 1359L

        // Check if the app is already available in database
        val app = dao.database().findBusinessProfile(appId).findFirst()
        // A positive timestamp is the same condition onAppUpdateStateChanged uses after a download
        // to treat the profile as ready.
        if (app != null) {
            if (app.timestamp > 0) {
                openLinkActivity()
            } else {
                // A stored profile without a timestamp is fetched again with its own localId and
                // currentLanguage, so no language choice is needed.
                fetchAppInUpdate0(app.localId, app.currentLanguage)
            }
            // Returning here keeps the network path below from also running for a stored profile.
            return
        }

        scope.launch {
            val appStore = myApplication.appStore
            val status = appStore?.status
            // Checked before any request so a running save is never overlapped.
            if (status == AsyncTask.Status.RUNNING) {
                appPreferencesViewStateViewModel.postViewState(
                    UiState.Failure(
                        exception = App360Exception.App30LanguageException(),
                        title = getString(R.string.an_update_is_already_in_progress),
                        content = getString(R.string.pleas_try_again_later)
                    )
                )
                return@launch
            }

            appPreferencesViewStateViewModel.postViewState(
                UiState.Notice(
                    title = getString(R.string.recovery_data)
                )
            )
            // Asks for the app list of the fixed id; the language list comes from this response.
            val request = App360Api.fetchApps(appId.toString())
            val (_, _, updateResult) = withContext(Dispatchers.IO) {
                request.awaitResponseResult(StringDeserializer(Charsets.UTF_8))
            }

            val result = updateResult.component1()
            val error = updateResult.component2()

            if (error == null && result != null) {
                // A body that is not a JSON object ends the attempt with a generic failure.
                val jsonObject = try {
                    JSONObject(result)
                } catch (e: Exception) {
                    appPreferencesViewStateViewModel.postViewState(
                        UiState.Failure(
                            exception = Exception(),
                            title = getString(R.string.an_error_has_occurred),
                            content = getString(R.string.pleas_try_again_later)
                        )
                    )
                    return@launch
                }
                // The opt getters return null for a missing key or index, so any absent level
                // falls through to the generic failure posted after this block. Only the first app
                // in the array is read.
                val appsJson = jsonObject.optJSONArray("apps")
                if (appsJson != null) {
                    val appObj = appsJson.optJSONObject(0)
                    if (appObj != null) {
                        val languagesJson = appObj.optJSONArray("languages")
                        if (languagesJson != null) {
                            val languages = jsonArrayToList(languagesJson)
                            if (languages.isNotEmpty()) {
                                // With one language there is nothing to choose, so the
                                // configuration is fetched at once.
                                if (languages.size == 1) {
                                    fetchAppInUpdate0(appId, languages[0])
                                } else {
                                    // The saved language for this app is compared against the
                                    // offered ones by its first two letters.
                                    val systemLanguage = myPreferenceManager.getLanguageForApp(appId)
                                    val appLanguages = mutableListOf<String>()
                                    var languageIndex = -1;
                                    // The display names are built in the same order as languages,
                                    // so a dialog index maps back to the same code. For example,
                                    // "fr" becomes its own-language name with the first letter
                                    // capitalised.
                                    languages.forEachIndexed { index, lang ->
                                        appLanguages.add(
                                                Locale(
                                                        lang
                                                ).getDisplayLanguage(Locale(lang)).capitalize()
                                        )
                                        // The comparison ignores case and skips codes shorter than
                                        // two characters, so a saved "en_GB" matches "EN". The
                                        // loop keeps running, so the last matching index is the
                                        // one used.
                                        if (systemLanguage.length >= 2 && lang.length >= 2 && lang.substring(
                                                        0,
                                                        2
                                                ).equals(systemLanguage.substring(0, 2), true)
                                        ) {
                                            languageIndex = index
                                        }
                                    }
                                    // A match fetches silently; with no match the user must choose
                                    // in the dialog.
                                    if (languageIndex != -1) {
                                        fetchAppInUpdate0(appId, languages[languageIndex])
                                    } else {
                                        // Create and display the alert dialog
                                        MaterialDialog.Builder(this@SplashActivity).apply {
                                            title(getString(R.string.content_language))
                                            positiveText(android.R.string.ok)
                                            items(appLanguages)
                                            // Preselects the first entry; the chosen index is
                                            // looked up in languages, not in the display names.
                                            itemsCallbackSingleChoice(
                                                    if (languageIndex == -1) 0 else languageIndex
                                            ) { _, _, which, _ ->
                                                fetchAppInUpdate0(appId, languages[which])
                                                true
                                            }
                                            // The dialog cannot be dismissed, so the flow only
                                            // continues once a language is chosen.
                                            cancelable(false)
                                            show()
                                        }
                                    }
                                }
                                // Leaves the coroutine after a language was found or the dialog
                                // was shown, so the failure below is posted only when apps, the
                                // first app, or its languages are missing or empty.
                                return@launch
                            }
                        }
                    }
                }
                appPreferencesViewStateViewModel.postViewState(
                    UiState.Failure(
                        exception = Exception(),
                        title = getString(R.string.an_error_has_occurred),
                        content = getString(R.string.pleas_try_again_later)
                    )
                )
            } else {
                // Same connectivity split as in fetchAppInUpdate0: the no-network message appears
                // only when neither mobile data nor Wi-Fi is available.
                if (this@SplashActivity.isMobileOrWifiAvailable) {
                    appPreferencesViewStateViewModel.postViewState(
                        UiState.Failure(
                            exception = Exception(),
                            title = getString(R.string.an_error_has_occurred),
                            content = getString(R.string.pleas_try_again_later)
                        )
                    )
                } else {
                    appPreferencesViewStateViewModel.postViewState(
                        UiState.Failure(
                            exception = Exception(),
                            title = getString(R.string.no_wifi_no_mobile_title),
                            content = getString(R.string.no_wifi_no_mobile_content)
                        )
                    )
                }
            }
        }
    }

    /**
     * Copies the array element by element, keeping order; an empty array gives an empty list,
     * which the caller treats as a failure.
     */
    private fun jsonArrayToList(jsonArray: JSONArray): List<String> {
        val list = mutableListOf<String>()
        for (i in 0 until jsonArray.length()) {
            list.add(jsonArray.getString(i))
        }
        return list
    }

    /**
     * Turns the update task's outcome into navigation or an error. A closed database is reported
     * before the outcome is looked at, and only SUCCESS_DOWNLOAD can open the link activity.
     */
    override fun onAppUpdateStateChanged(appUpdateState: DownloadResult, appId: Long) {
        when {
            dao.database().isClosed -> {
                appPreferencesViewStateViewModel.postViewState(
                        UiState.Failure(
                                exception = Exception(),
                                title = getString(R.string.an_error_has_occurred),
                                content = getString(R.string.pleas_try_again_later)
                        )
                )
            }
            else -> when (appUpdateState) {
                DownloadResult.SUCCESS_DOWNLOAD -> {
                    // The database is refreshed before the profile is queried again, so the query
                    // runs against the refreshed state.
                    dao.database().refresh()
                    // Check again if the business profile exists
                    val app = dao.database().findBusinessProfile(appId).findFirst()
                    // A success that still leaves no profile, or one without a positive timestamp,
                    // is shown as an error instead of opening the link activity.
                    if (app != null && app.timestamp > 0) {
                        openLinkActivity()
                    } else {
                        appPreferencesViewStateViewModel.postViewState(
                                UiState.Failure(
                                        exception = Exception(),
                                        title = getString(R.string.an_error_has_occurred),
                                        content = getString(R.string.pleas_try_again_later)
                                )
                        )
                    }
                }
                else -> {
                    // Every result other than SUCCESS_DOWNLOAD shows the same generic error, and
                    // the user can retry.
                    appPreferencesViewStateViewModel.postViewState(
                            UiState.Failure(
                                    exception = Exception(),
                                    title = getString(R.string.an_error_has_occurred),
                                    content = getString(R.string.pleas_try_again_later)
                            )
                    )
                }
            }
        }
    }

    /**
     * This callback ignores both arguments and always shows the generic error.
     */
    override fun onUpdate(appId: Long, updateTime: Long) {
        appPreferencesViewStateViewModel.postViewState(
                UiState.Failure(
                        exception = Exception(),
                        title = getString(R.string.an_error_has_occurred),
                        content = getString(R.string.pleas_try_again_later)
                )
        )
    }

    /**
     * The order matters: views, then the view model, then the observer and the retry listener, and
     * only then the first fetch, so the first posted state already has something to render.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val constraintLayoutError = findViewById<ConstraintLayout>(ViewIds.constraintLayoutError)
        // The retry button gets the flavour colour with 5 dp corner radii and a 1 dp value passed
        // as the last argument, both converted to pixels.
        val buttonRetryFetch = constraintLayoutError.findViewById<Button>(ViewIds.buttonRetryFetch)
        UiStyleHelper.applyBackground(
                buttonRetryFetch,
                ContextCompat.getColor(this, R.color.flavor_main_color),
                false,
                UiStyleHelper.createCornerRadii(true, true, convertDpToPixel(5.0f).toFloat()),
                convertDpToPixel(1.0f)
        )

        // A custom factory is needed because the view model takes the activity's Job in its
        // constructor.
        appPreferencesViewStateViewModel =
                ViewModelProvider(this, object : ViewModelProvider.Factory {
                    override fun <T : ViewModel> create(modelClass: Class<T>): T {
                        if (modelClass.isAssignableFrom(
                                        AppPreferencesViewModel::class.java
                                )
                        ) {
                            @Suppress("UNCHECKED_CAST")
                            return AppPreferencesViewModel(job) as T
                        }
                        // Requesting any other ViewModel type from this factory throws.
                        throw IllegalArgumentException("Unknown ViewModel class")
                    }
                }).get(AppPreferencesViewModel::class.java)

        // The loading panel is shown only for Notice and the error panel only for Failure, so any
        // other state hides both.
        appPreferencesViewStateViewModel.viewState.observe(this) { state ->
            when {
                state is UiState.Notice<*> -> {
                    val textViewTitle = findViewById<ConstraintLayout>(ViewIds.constraintLayoutLoading)
                            .findViewById<TextView>(ViewIds.textViewLoadingTitle)
                    textViewTitle.text = state.title

                    // A non-null messageRes is used as the horizontal bar's progress value; null
                    // shows the circular spinner instead.
                    val progress = state.messageRes
                    if (progress != null) {
                        val progressBarWaitingHorizontal = findViewById<ProgressBar>(
                                ViewIds.progressBarWaitingHorizontal)
                        progressBarWaitingHorizontal.progress = progress
                        progressBarWaitingHorizontal.visibility = View.VISIBLE
                        findViewById<ProgressBar>(ViewIds.progressBarWaitingCircular).visibility = View.GONE
                    } else {
                        findViewById<ProgressBar>(ViewIds.progressBarWaitingHorizontal).visibility = View.GONE
                        findViewById<ProgressBar>(ViewIds.progressBarWaitingCircular).visibility = View.VISIBLE
                    }
                    findViewById<ConstraintLayout>(ViewIds.constraintLayoutLoading).visibility = View.VISIBLE
                }
                else -> {
                    findViewById<ConstraintLayout>(ViewIds.constraintLayoutLoading).visibility = View.GONE
                }
            }
            when {
                state is UiState.Failure<*> -> {
                    val textViewTitle = findViewById<ConstraintLayout>(ViewIds.constraintLayoutError)
                            .findViewById<TextView>(ViewIds.textViewErrorTitle)
                    textViewTitle.text = state.title
                    val textViewContent = findViewById<ConstraintLayout>(ViewIds.constraintLayoutError)
                            .findViewById<TextView>(ViewIds.textViewErrorContent)
                    textViewContent.text = state.content
                    findViewById<ConstraintLayout>(ViewIds.constraintLayoutError).visibility = View.VISIBLE
                }
                else -> {
                    findViewById<ConstraintLayout>(ViewIds.constraintLayoutError).visibility = View.GONE
                }
            }
        }

        // Retries go through checkAndFetch, so a tap during a running save does nothing.
        findViewById<Button>(ViewIds.buttonRetryFetch).setOnClickListener {
            checkAndFetch()
        }

        // The first load starts only after the observer exists, so its initial Notice is rendered.
        checkAndFetch()
    }

    override fun onDestroy() {
        // Cancelling the job stops pending coroutines in the scope. The update task lives on the
        // application object, not in this scope, so this call does not stop it.
        job.cancel()
        super.onDestroy()
    }
}
