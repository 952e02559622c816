/*
 * Applies a JSON list of app changes to the local Realm database on a background thread, with an
 * optional progress dialog. onPreExecute shows the dialog and resets the counters. doInBackground
 * parses the JSON and runs saveApps inside one Realm transaction. onPostExecute or onCancelled
 * then closes the dialog and passes the DownloadResult to the listener. A lastUpdateTime of 0
 * wipes every stored app before the changes are applied. The counters and resultState are written
 * on the worker thread and read by the UI-thread callbacks.
 */
package com.mirivia.app720

import android.content.Context
import android.os.AsyncTask
import app.json.AppStatus
import app.json.JsonObjectUtils
import app.download.deleteAllSubObjectsOrClearReferencesFromRealm
import app.download.queryApps
import app.content.model.App
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.apps.AppUpdateListener
import com.mirivia.app720.util2.stripAccents
import io.realm.Realm
import timber.log.Timber
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class AppsSyncTask(context: Context, private val listener: AppUpdateListener?, private val myPreferenceManager: PreferenceManager, private val progressDialog: MaterialDialog?, private val data: String, private val lastUpdateTime: Long, private val syncTime: Long, private val showProgress: Boolean) : AsyncTask<String, Int, DownloadResult>() {
    /**
     * Number of entries in the "apps" array, used as the denominator for progress percentages; it
     * stays 0 when the array is absent, which suppresses every progress report.
     */
    private var totalCount: Int = 0
    private var processedCount: Int = 0
    /**
     * Starts as FAILED, so an exception, or a cancellation before the commit, leaves the reported
     * result FAILED.
     */
    private var resultState: DownloadResult = DownloadResult.FAILED

    // AsyncTask

    override fun onPreExecute() {
        super.onPreExecute()

        if (showProgress) {
            // A failure to show the dialog is ignored so the sync still runs.
            try {
                progressDialog?.show()
            } catch (exception: Exception) {
                // Do nothing
            }
        }

        totalCount = 0
        processedCount = 0
    }

    override fun doInBackground(vararg params: String?): DownloadResult? {
        var realm: Realm? = null
        try {
            // Malformed data throws here before any Realm is opened, so the catch reports FAILED
            // and the finally has nothing to close.
            val jsonObjectApp = JSONObject(data)
            val jsonArrayApps = jsonObjectApp.optJSONArray("apps")
            if(jsonArrayApps != null) {
                totalCount += jsonArrayApps.length()
                Timber.tag("Apps360Async").d("jsonArrayApps " + jsonArrayApps.length())
            }

            realm = Realm.getDefaultInstance()

            // The wipe and all writes share this single transaction, so a failure or cancellation
            // part way commits none of the changes.
            realm?.beginTransaction()

            // first download: clear the existing data
            if(lastUpdateTime == 0L) {
                realm.queryApps().findAll().deleteAllFromRealm()
            }

            // apply the received app changes
            if (jsonArrayApps != null) {
                saveApps(realm, jsonArrayApps)
            }

            // A cancellation seen after saveApps skips both the commit and the saved sync time, so
            // resultState keeps its FAILED value.
            if (!isCancelled) {
                realm?.commitTransaction()
                // Saved only after a successful commit, so a failed sync never moves the stored
                // sync time forward.
                myPreferenceManager.setLastAppsUpdateTime(syncTime)

                resultState = when (lastUpdateTime == 0L) {
                    true -> DownloadResult.SUCCESS_DOWNLOAD
                    false -> DownloadResult.SUCCESS_UPDATE
                }
            }
        } catch(e: Exception) {
            Timber.tag("Apps360Async").e(e.localizedMessage ?: e.message ?: "error")
            resultState = DownloadResult.FAILED
        } finally {
            // Runs on every path, including when parsing failed and realm is still null.
            realm?.close()
        }
        return resultState
    }

    /**
     * "delete" removes the app, "update" or "create" rewrites it, any other status is skipped. A missing
     * "status" or "app_id" throws and fails the whole sync.
     */
    fun saveApps(realm: Realm, jsonArrayApps: JSONArray) {
        val jsonObjectAppArray = JsonObjectUtils.toJsonObjectList(jsonArrayApps, false)
        jsonObjectAppArray?.forEach { jsonObjectApp ->
            reportProgress(processedCount++)

            val status = jsonObjectApp.getString("status")
            val appId = jsonObjectApp.getLong("app_id")
            // Deleting an id that isn't stored does nothing.
            if(status == AppStatus.delete.name) {
                val app = realm.where(App::class.java).equalTo("id", appId).findFirst()
                app?.deleteFromRealm()
            } else if(status == AppStatus.update.name || status == AppStatus.create.name) {
                // Looks the app up by primary key and creates it with appId as key when absent, so
                // "create" and "update" for the same id behave alike.
                var app = realm.where(App::class.java).equalTo("id", appId).findFirst()
                if(app == null) {
                    app = realm.createObject(App::class.java, appId) as App
                }

                app.deleteAllSubObjectsOrClearReferencesFromRealm()

                app.setName(jsonObjectApp.optString("name"))
                app.setNameSort(jsonObjectApp.optString("name_sort"))
                app.setKeywords(jsonObjectApp.optString("keywords"))
                app.setCity(jsonObjectApp.optString("city"))

                // getJSONArray throws when "languages" is missing, which fails the whole sync just
                // like a missing status.
                val jsonArrayLanguages = jsonObjectApp.getJSONArray("languages")
                val count = jsonArrayLanguages.length()
                for(i in 0 until count) {
                    app.getLanguages().add(jsonArrayLanguages.getString(i))
                }

                // optDouble yields NaN for a missing or non-numeric value, and that NaN is stored
                // as null.
                app.setLatitude(jsonObjectApp.optDouble("latitude").let { if (it.isNaN()) null else it })
                app.setLongitude(jsonObjectApp.optDouble("longitude").let { if (it.isNaN()) null else it })

                // optInt yields 0 for a missing key, so absent flags become false; only exactly 1
                // counts as true.
                app.setPlaceholder(jsonObjectApp.optInt("placeholder") == 1)
                app.setPhone(jsonObjectApp.optString("phone"))

                app.setActive(jsonObjectApp.optInt("active") == 1)
                app.setSticky(jsonObjectApp.optInt("sticky") == 1)

                // Country
                app.setCountryShort(jsonObjectApp.optString("country"))
                // Turns the stored country code into a country display name, localized in the
                // default display locale.
                app.setCountry(Locale(Locale.getDefault().displayLanguage, app.getCountryShort()).displayCountry)

                app.setCode(jsonObjectApp.optString("code"))
                app.setCodeOnly(jsonObjectApp.optInt("code_only") == 1)
                app.setColor(jsonObjectApp.optString("color"))
                app.setZipcode(jsonObjectApp.optString("zipcode"))
                app.setLogo(jsonObjectApp.optString("logo"))
                app.setImage(jsonObjectApp.optString("image"))
                app.setImageName(jsonObjectApp.optString("image_name"))

                //search fields
                app.setNameSearch(app.getName().stripAccents().lowercase(Locale.getDefault()))
                // Like the name line above, these read values set earlier in this block, so they
                // must stay after those setters; the text is accent-stripped and lowercased in the
                // default locale.
                app.setCitySearch(app.getCity().stripAccents().lowercase(Locale.getDefault()))
                app.setKeywordsSearch(app.getKeywords().stripAccents().lowercase(Locale.getDefault()))
            }
        }
    }

    private fun reportProgress(progress: Int) {
        // Skips the report when no dialog is wanted, no total is known, or the count exceeds the
        // total.
        if(!showProgress || totalCount <= 0 || progress > totalCount) return

        // The result is truncated, so 1 of 3 entries gives 33.3 and reports 33.
        publishProgress((progress * 100.0 / totalCount).toInt())
    }

    override fun onProgressUpdate(vararg values: Int?) {
        super.onProgressUpdate(*values)

        // A null value maps to -1, which falls outside 0..100 and is ignored.
        val progress = values[0] ?: -1
        if(progress in 0..100) {
            progressDialog?.setProgress(progress)
        }
    }

    override fun onCancelled() {
        super.onCancelled()

        // Runs instead of onPostExecute after a cancel and reports whatever resultState holds,
        // which is FAILED unless the commit already happened.
        Timber.tag("Apps360Async").e("isCancelled - $resultState")
        notifyResult(resultState)
    }

    override fun onPostExecute(appUpdateState: DownloadResult) {
        super.onPostExecute(appUpdateState)

        Timber.tag("Apps360Async").d("AppUpdateState : $appUpdateState")
        notifyResult(appUpdateState)
    }

    // Helpers

    private fun notifyResult(resultState: DownloadResult) {
        // The dialog is closed before the listener runs, and any failure while closing it is
        // ignored so the listener still receives the result.
        if (showProgress) {
            try {
                progressDialog?.cancel()
            } catch (exception: Exception) {
                // Do nothing
            }
        }

        listener?.onAppUpdateState(resultState)
    }
}
