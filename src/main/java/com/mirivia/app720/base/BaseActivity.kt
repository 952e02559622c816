/*
 * Shared base for the app's activities. onCreate compacts the default Realm and sets up the
 * preference manager and the Realm-backed dao that the other methods use. getAppUpdate fetches an
 * app's configuration through App360Api and, on success, starts an AppUpdateTask held in
 * MyApplication.appStore, which also blocks a second update from starting. chooseLanguage picks or
 * asks for a content language and then calls getAppUpdate with updateDate 0.
 */
package com.mirivia.app720.base

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.mirivia.app720.AppConfig
import com.mirivia.app720.AppUpdateTask
import com.mirivia.app720.MyApplication
import com.mirivia.app720.PreferenceManager
import com.mirivia.app720.api.App360Api
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.ResultCallback
import com.mirivia.app720.apps.AppsActivity
import app.data.dao.AppDao
import com.mirivia.app720.splash.SplashActivity
import com.mirivia.app720.util2.hideSoftKeyboard
import com.mirivia.app720.util2.toast
import com.mirivia.app720.viewmodel.RealmViewModel
import com.mirivia.theswanhotelcollection.R
import com.github.kittinunf.fuel.core.Request
import com.afollestad.materialdialogs.MaterialDialog
import io.realm.Realm
import java.util.Calendar
import timber.log.Timber
import java.util.Locale

abstract class BaseActivity : AppCompatActivity(), ResultCallback, UpdateCallback {
	val myApplication: MyApplication
		get() = application as MyApplication

	companion object {
		const val linkTypeKey = "linkType"
		const val linkIdKey = "linkId"
		// The form AppActivity reads the keys in
		fun getLinkTypeKey() = linkTypeKey
		fun getLinkIdKey() = linkIdKey
		private const val TAG = "BaseActivity"
		private const val UPDATE_REQUEST_CODE = 1111
		val secondRequestCode: Int = 126
		/**
		 * Same value as UPDATE_REQUEST_CODE, exposed publicly because that constant is private.
		 */
		val firstRequestCode: Int = UPDATE_REQUEST_CODE
	}

	/**
	 * Returns the pending request, or null when an update task is already running or the dao's
	 * Realm is closed. An updateDate of 0 marks a first download: it selects the download titles,
	 * is sent as the full-fetch flag, and on failure triggers onUpdate.
	 */
	fun getAppUpdate(
			appId: Long,
			updateDate: Long,
			lang: String,
			showProgress: Boolean,
			applicationName: String,
			onStarted: (AppUpdateTask.() -> Unit)? = null
	): Request? {
		if (myApplication.appStore?.status == AsyncTask.Status.RUNNING) {
			val message = getString(R.string.an_update_is_already_in_progress)
			toast(message)
			return null
		}
		if (dao.realm.isClosed) {
			return null
		}
		// Seconds since the epoch minus one, taken before the request is sent and handed to the
		// task; for example 5,000,900 ms gives 5000 - 1 = 4999.
		val asyncRequestTimestamp = Calendar.getInstance().timeInMillis / 1000 - 1
		Timber.tag(TAG).d("getAppUpdate - appId: $appId, updateTimeInSeconds: $updateDate, lang=$lang")
		val loadingDialog = if (showProgress) {
			MaterialDialog.Builder(this).apply {
				title(if (updateDate == 0L) getString(R.string.dialog_app_download_title, applicationName) else getString(R.string.dialog_app_update_title, applicationName))
				content(R.string.pleas_wait)
				cancelable(false)
				progress(true, 100)
			}.show()
		} else null

		// The id of the first sales-hours row is sent as a string, or null when the app has none.
		val salesHour = dao.salesHoursDao.queryUsersByAppId(appId).findFirst()
		val salesHourFingerPrint = salesHour?.let { it.id.toString() }
		val installDate = myPreferenceManager.getInstallDate(appId)
		return App360Api.fetchAppConfig(
				appId.toString(),
				updateDate.toString(),
				lang,
				resources.displayMetrics.widthPixels.toString(),
				salesHourFingerPrint,
				updateDate == 0L,
				AppConfig.FLAVOR_SECRET_KEY,
				installDate.toString()
		).responseString { _, _, result ->
			try {
				loadingDialog?.cancel()
			} catch (ignore: Exception) {
			}
			// The response may arrive after the activity has finished or its Realm has closed; in
			// that case it is dropped.
			if (!dao.realm.isClosed && !isFinishing) {
				val (token, error) = result
				if (error == null && token != null) {
					// Checked again because a task may have started while the request was in
					// flight.
					if (myApplication.appStore?.status == AsyncTask.Status.RUNNING) {
						val message = getString(R.string.an_update_is_already_in_progress)
						toast(message)
					} else {
						Timber.tag(TAG).d("getAppUpdate - activity active")
						var task: AppUpdateTask? = null
						val progressDialog = MaterialDialog.Builder(this).apply {
							title(getString(
									if (updateDate == 0L) R.string.saving_data
									else R.string.updating_data))
							content(R.string.pleas_wait)
							cancelable(false)
							progress(false, 100, true)
						}.build()
						task = AppUpdateTask(this,
								this,
								appId,
								myPreferenceManager,
								progressDialog,
								token,
								updateDate,
								lang,
								asyncRequestTimestamp,
								showProgress)
						// Runs before execute, so the caller can configure the task before it
						// starts.
						onStarted?.invoke(task)
						task.execute()
						myApplication.appStore = task
					}
				} else {
					if (error != null) {
						Timber.tag(TAG).d("getAppUpdate - " + error.response.responseMessage)
					} else {
						Timber.tag(TAG).d("getAppUpdate - request failed")
					}
					// Only a failed first download is reported to onUpdate; a failed refresh is
					// only logged.
					if (updateDate == 0L) {
						onUpdate(appId, updateDate)
					}
				}
			}
		}
	}

	override fun onLinkChanged(linkId: Long) {
	}

	fun logIntent(intent: Intent?, onNewIntent: Boolean) {
		Timber.tag(TAG).d("logIntent - " + this.javaClass)
	}

	/**
	 * Reads the link extras from this activity's intent before the local val of the same name
	 * shadows it. Only SplashActivity gets FLAG_ACTIVITY_NEW_TASK; every other activity clears the
	 * task instead.
	 */
	fun openLinkActivity() {
		// Same pairing as AppActivity.createIntent: the type under linkIdKey, the value under linkTypeKey.
		val linkType = intent?.getStringExtra(BaseActivity.linkIdKey)
		val id = intent?.getStringExtra(BaseActivity.linkTypeKey)
		val intent = AppActivity.createIntent(this, linkType, id)
		if (this is AppsActivity) {
			intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
		} else if (this is SplashActivity) {
			intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
		} else {
			intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
		}
		startActivity(intent)
		overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit)
		finish()
	}

	/**
	 * An empty list does nothing, and a single language without alwaysAsk is downloaded at once.
	 * Otherwise the saved language is matched by prefix: a match without alwaysAsk downloads
	 * directly, and in every other case a dialog opens with the already selected language
	 * disabled.
	 */
	fun chooseLanguage(languages: List<String>, appId: Long, allowCancel: Boolean, alwaysAsk: Boolean, applicationName: String, selected: String?) {
		if (languages.isEmpty()) return
		if (languages.size == 1 && !alwaysAsk) {
			getAppUpdate(appId,
					0,
					languages[0],
					true,
					applicationName)
			return
		}
		var desiredLanguage = myPreferenceManager.getLanguageForApp(appId)
		val names = arrayOfNulls<CharSequence>(languages.size)
		var defSelection = -1

		for (i in names.indices) {
			// Each code is shown as its language's name in that language, for example "de" becomes
			// "Deutsch".
			names[i] = with(Locale(languages[i])) { getDisplayLanguage(this).capitalize() }

			// Match the saved language against each offered one by its two-letter prefix
			if (desiredLanguage.length >= 2 && languages[i].length >= 2) {
				val lastShort = languages[i].substring(0, 2)
				val desiredShort = desiredLanguage.substring(0, 2)
				if (lastShort.equals(desiredShort, ignoreCase = true)) {
					// A later match overrides an earlier one. Example: a saved "en" with offered
					// ["de", "en-GB"] gives defSelection 1 and desiredLanguage "en-GB".
					desiredLanguage = languages[i]
					defSelection = i
				}
			}
		}

		// Without a matching saved language, or when asked to, let the user choose
		if (alwaysAsk || defSelection == -1) {
			val builder = MaterialDialog.Builder(this).apply {
				title(getString(R.string.content_language))
				positiveText(android.R.string.ok)
				items(*names)
				selected?.let {
					languages.indexOf(it).apply {
						if (this != -1) itemsDisabledIndices(this)
					}
				}
				itemsCallbackSingleChoice(if (defSelection == -1) 0 else defSelection, object : MaterialDialog.ListCallbackSingleChoice {
					override fun onSelection(dialog: MaterialDialog?, view: View?, which: Int, text: CharSequence?): Boolean {
						getAppUpdate(appId,
								0,
								languages[which],
								true,
								applicationName)
						return true
					}
				})
				cancelable(allowCancel)
				if (allowCancel) negativeText(android.R.string.cancel)
			}
			builder.show()
		} else {
			getAppUpdate(appId,
					0,
					desiredLanguage,
					true,
					applicationName)
		}
	}

	/**
	 * The fields are assigned before super.onCreate, so code run during it, such as restored
	 * fragments, can already reach dao and myPreferenceManager. The compaction result is only
	 * logged.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		Realm.getDefaultConfiguration()?.let { config ->
			val realmFileCompacted = Realm.compactRealm(config)
			Timber.tag(TAG).d("isRealmFileCompacted : $realmFileCompacted from ${this.javaClass}")
		}
		myPreferenceManager = myApplication.preferenceManager
		realmViewModel = ViewModelProviders.of(this).get(RealmViewModel::class.java)
		dao = realmViewModel.realmRepository
		super.onCreate(savedInstanceState)
		logIntent(intent, false)
	}

	override fun onNewIntent(intent: Intent?) {
		logIntent(intent, true)
		super.onNewIntent(intent)
	}

	override fun onStart() {
		super.onStart()
		hideSoftKeyboard()
	}

	override fun onStop() {
		super.onStop()
	}

	lateinit var myPreferenceManager: PreferenceManager

	/**
	 * Realm repository taken from RealmViewModel; getAppUpdate refuses to run once its Realm is
	 * closed.
	 */
	lateinit var dao: AppDao

	private lateinit var realmViewModel: RealmViewModel

}
