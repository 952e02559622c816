/*
 * Runs a repeating background job, tied to the activity's lifecycle, that sends locally stored
 * stats, finished survey answers and saved forms to App360Api, then deletes the local copies once
 * the server accepts them. A Timer started on ON_CREATE fires on each tick and hands the work to
 * onMobileOrWifiAvailable. That block then runs the three upload passes in order on the UI thread,
 * each inside RealmHelper.executeInRealm. Stats and surveys are grouped by appId and sent as one
 * JSON array per app, and the newest record date of each group is passed to the callback, which
 * deletes that app's records up to that date only when the response status is "ok". Forms go out
 * one request each, as text params plus file parts, and their callback deletes by local id.
 */
package com.mirivia.app720.app

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.mirivia.app720.api.App360Api
import com.mirivia.app720.helper.RealmHelper
import com.mirivia.app720.util2.dpi
import com.mirivia.app720.util2.onMobileOrWifiAvailable
import com.github.kittinunf.fuel.core.DataPart
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import app.content.model.FormField
import app.content.model.SheetNotice
import app.content.model.SheetPhoto
import app.content.model.StatRecord as Stat
import app.data.dao.AppDao
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import java.io.File
import java.util.Date
import java.util.Timer
import java.util.TimerTask

/**
 * Holds the activity so every tick can read its preferences and dpi and post work to its UI
 * thread.
 */
class CronLifecycle(val activity: AppActivity) : LifecycleObserver {

    /**
     * Both stay null until create runs, so the safe calls in destroy do nothing if create never
     * ran.
     */
    private var timerTask: TimerTask? = null
    private var timer: Timer? = null

    companion object {
        /**
         * Timer.schedule with a period is fixed-delay: the first run comes 5 s after create, and
         * each later run comes about 45 s after the previous one actually started, e.g. near 5 s,
         * 50 s, 95 s.
         */
        private const val INITIAL_DELAY_MS = 5000L  // 5 secondes de délai initial
        private const val PERIOD_MS = 45000L        // 45 secondes (période de répétition)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun create() {
        timerTask = object : TimerTask() {
            override fun run() {
                // The Timer thread does not touch Realm itself. The uploads run only inside the
                // block given to onMobileOrWifiAvailable and are posted to the UI thread in the
                // order stats, surveys, forms.
                activity.onMobileOrWifiAvailable {
                    activity.runOnUiThread {
                        uploadStats()
                        uploadSurveys()
                        submitForms()
                    }
                }
            }
        }

        // Timer() starts its own non-daemon background thread, and this observer keeps exactly one
        // such timer for its life.
        timer = Timer().apply {
            schedule(timerTask, INITIAL_DELAY_MS, PERIOD_MS)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        // cancel stops all future ticks and lets the timer thread end after any running task.
        // purge then clears cancelled tasks from the queue. Requests already sent are not
        // cancelled here, so their callbacks can still run after destroy.
        timer?.cancel()
        timer?.purge()
    }

    private fun submitForms() {
        // The FormsSubmitAction object itself is passed as the (AppDao) -> Unit block.
        RealmHelper.executeInRealm(FormsSubmitAction)
    }

    private fun uploadStats() {
        RealmHelper.executeInRealm { dao: AppDao ->
            val statDao = dao.statDao

            // 1. Récupération de TOUS les objets Stat
            val stats = statDao.getAllStats().findAll()
            // Every stored stat is read, not only old ones. Grouping by appId then yields one
            // request per app, e.g. stats for apps 3, 3 and 8 give two requests.
            Timber.tag("CRON").d("stats count : ${stats.size}")

            // 2. Groupement des objets "stats" par appId (clé = appId, valeur = liste de stats)
            val appIdToStats: Map<Long, List<Stat>> = stats.groupBy { it.appId }

            // 3. Itération sur la "map" créée :
            appIdToStats.forEach { (appId, statsList) ->

                // 3a. Trouver la date maximale pour CET appId
                val maxDate = statsList.maxByOrNull { it.date }?.date ?: return@forEach

                // Note: Si aucune date n'est trouvée, passer au suivant.

                Timber.tag("CRON").d("appId: $appId, stats: ${statsList.size}")

                // 3b. Préparer les données à l'envoi (JSONArray)
                val dts = JSONArray()

                // Remplir le JSONArray avec les données de la liste spécifique à cet appId
                statsList.forEach { f ->
                    val dt = JSONObject()
                    // Each stat becomes {id, type, date}, and the whole array is sent as one JSON
                    // string. The maxDate captured above goes to StatsUploadCallback, so deletion
                    // later stops at the newest stat this pass sent.
                    dt.put("id", f.id)
                    dt.put("type", f.type)
                    // Date.time is in milliseconds, so dividing by 1000 sends whole seconds, e.g.
                    // 12345999 becomes 12345.
                    dt.put("date", f.date.time / 1000)
                    dts.put(dt)
                }

                // 3c. Préparer les paramètres de l'appel API
                val userToken = activity.myPreferenceManager.getUserUuid()

                val dpi = activity.dpi
                // The value sent as app key comes from getLanguageForApp for this appId. Only
                // stats send it, since postSurveyResults takes no such argument.
                val appKey = activity.myPreferenceManager.getLanguageForApp(appId) // Clé spécifique à l'AppId

                // Utiliser le userId de l'utilisateur, ou "0"
                val userId = dao.salesHoursDao.queryConnectedUsers().findFirst()?.id?.toString() ?: "0"

                // 3d. Lancer l'appel API
                App360Api.postStatsResults(
                    appId.toString(),
                    userToken,
                    dpi.toString(),
                    appKey,
                    userId,
                    dts.toString()
                )
                    .responseString(StatsUploadCallback(appId, maxDate))
            }
        }
    }

    /**
     * Same flow as uploadStats, but for finished SheetPhoto records, flattening every photo's
     * items into one array per appId.
     */
    private fun uploadSurveys() {
        RealmHelper.executeInRealm { dao: AppDao ->
            val surveyRepository = dao.surveyRepository

            // 1. Récupération des objets SheetPhoto terminés
            val surveyPhotos = surveyRepository.findFinished().findAll()
            Timber.tag("CRON").d("surveys count : ${surveyPhotos.size}")

            // 2. Groupement des objets "surveyPhotos" par appId (clé = appId, valeur = liste de SheetPhoto)
            val appIdToSurveyPhotos: Map<Long, List<SheetPhoto>> = surveyPhotos.groupBy { it.appId }

            // 3. Itération sur la "map" créée :
            appIdToSurveyPhotos.forEach { (appId, photosList) ->

                // 3a. Trouver la date maximale pour CET appId à partir de la liste SheetPhoto
                val maxDate = photosList.maxByOrNull { it.date }?.date ?: return@forEach

                Timber.tag("CRON").d("appId: $appId, surveys: ${photosList.size}")

                // 3b. Préparer les données à l'envoi (JSONArray)
                val dts = JSONArray()

                // Remplir le JSONArray avec les données de la liste spécifique à cet appId
                photosList.forEach { sheetPhoto ->
                    // Pour chaque SheetPhoto, on itère sur les SurveyItems
                    sheetPhoto.items.forEach { surveyItem ->
                        val dt = JSONObject()
                        // Each survey item becomes {id: questionId, value: response, date in
                        // seconds}. A photo with three items adds three entries, and one with none
                        // adds nothing.
                        dt.put("id", surveyItem.questionId)
                        dt.put("value", surveyItem.response)
                        dt.put("date", surveyItem.date.time / 1000)

                        dts.put(dt)
                    }
                }

                // When an app's finished photos carry no items at all, no request is made. Those
                // photos are cleared right away with the same maxDate + 1 ms cutoff the callback
                // uses, passing null for both callbacks.
                if (dts.length() > 0) {
                    // 3c. Préparer les paramètres de l'appel API
                    val userToken = activity.myPreferenceManager.getUserUuid()

                    // Utiliser le userId de l'utilisateur, ou "0"
                    val userId = dao.salesHoursDao.queryConnectedUsers().findFirst()?.id?.toString() ?: "0"

                    // 3d. Lancer l'appel API (SANS app_key)
                    App360Api.postSurveyResults(
                        appId.toString(),
                        userToken,
                        userId,
                        dts.toString(),
                    )
                        .responseString(SurveysUploadCallback(appId, maxDate))
                } else {
                    // Si aucune donnée à envoyer, on supprime les SheetPhotos
                    surveyRepository.deleteSurveysBeforeDate(appId, Date(maxDate.time + 1), null, null)
                }
            }
        }
    }

    /**
     * A singleton callable, so executeInRealm can take it directly. Each run reads every stored
     * SheetNotice and posts one request per notice.
     */
    private object FormsSubmitAction : ((AppDao) -> (Unit)) {
        override fun invoke(dao: AppDao) {

            val sheets = dao.realm.where(SheetNotice::class.java).findAll()
            Timber.tag("CRON").d("forms count : ${sheets.size}")
            if (sheets.size > 0) {

                for (f in sheets) {

                    // The callback later deletes by localId, while the server receives formId as
                    // "id".
                    val formId = f.localId

                    val sheets = f.fields

                    val params = ArrayList<Pair<String, String>>()
                    val multiParts = ArrayList<DataPart>()

                    params.add(Pair("id", f.formId.toString()))
                    // The version string is fixed here rather than read from the build.
                    params.add(Pair("app_version", "5.11.0"))

                    for (sheet in sheets) {

                        val value = sheet.value
                        val type = sheet.type

                        // Text-like types are sent even when blank, while the choice, date,
                        // checkbox-list and image types below are skipped when blank. A field of
                        // any other type adds nothing.
                        if (type == FormField.TYPE_TEXTFIELD || type == FormField.TYPE_TEXTAREA || type == FormField.TYPE_NUMBER || type == FormField.TYPE_EMAIL){
                            params.add(Pair("cid_${sheet.fieldId.toString()}", value))
                        }
                        else if (type == FormField.TYPE_RADIO || type == FormField.TYPE_CHECKBOX || type == FormField.TYPE_SELECT){

                            if (value.isNotBlank())
                                params.add(Pair("cid_${sheet.fieldId.toString()}", value))

                        } else if (type == FormField.TYPE_DATE){

                            if (value.isNotBlank()) {
                                // Only a value with exactly three slash-separated parts is
                                // reordered, e.g. A/B/C becomes C-B-A. Any other shape drops the
                                // field.
                                val date = value.split("/")
                                if (date.size == 3) {
                                    val finalDate = date[2] + "-" + date[1] + "-" + date[0]
                                    params.add(Pair("cid_${sheet.fieldId.toString()}", finalDate))
                                }
                            }

                        }else if (type == FormField.TYPE_CHECKBOXES){

                            // Each comma-separated choice gets its own indexed key, e.g. field 7
                            // with "x,y" adds cid_7_0=x and cid_7_1=y.
                            var index = 0
                            if (value.isNotBlank()){
                                val values = value.split(",")
                                for (value in values) {
                                    params.add(Pair("cid_${sheet.fieldId.toString()}_$index", value))
                                    index++
                                }
                            }

                        }else if (type == FormField.TYPE_IMAGE){
                            if (value.isNotBlank()){
                                // Add file param to Params
                                val file = File(value)
                                // Verify file exist
                                if (file.exists()) {
                                    // The value is a file path. A missing file is skipped without
                                    // notice, and the form is still sent without it.
                                    multiParts.add(FileDataPart(file, "cid_${sheet.fieldId.toString()}"))
                                }
                            }


                        }

                    }

                    val u = App360Api.postForm(params, multiParts)

                    // The request is not awaited: the loop moves straight on to the next notice,
                    // and each response is handled on its own by FormsSubmitCallback.
                    u.responseString(FormsSubmitCallback(formId))

                }
            }
        }
    }

    /**
     * Handles one form's response. Transport errors and bodies that fail to parse keep the form
     * for the next tick.
     */
    private class FormsSubmitCallback(private val formId: Long) : Function3<Request, Response, Result<String, FuelError>, Unit> {
        override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {
            val data = result.component1()
            val error = result.component2()

            if (error == null && data != null) {
                try {
                    val json = JSONObject(data)

                    // optJSONObject gives null when the key is absent or is not an object. A null
                    // or non-empty response deletes the form, and only an empty object keeps it,
                    // e.g. {"response":{}} keeps it and {"response":{"id":1}} deletes it.
                    val response = json.optJSONObject("response")

                    // Si la réponse n'existe pas ou n'est pas vide, alors on supprime le formulaire.
                    if (response == null || response.length() != 0) {
                        RealmHelper.executeInRealm { dao: AppDao ->
                            dao.components.deleteComponents(formId)
                        }
                    }
                } catch (error: Exception) {
                    // Réponse illisible : le formulaire est conservé
                }
            }
        }

    }

    /**
     * Deletes one app's stats once the server reports status "ok", using the appId and maxDate
     * fixed when the request was built.
     */
    private class StatsUploadCallback(private val appId: Long, private val maxDate: Date) : Function3<Request, Response, Result<String, FuelError>, Unit> {
        override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {
            val data = result.component1()
            val error = result.component2()
            Timber.tag("CRON").d(result.toString())
            if (error == null && data != null) {
                try {
                    val json = JSONObject(data)

                    // getJSONObject and getString throw when a key is missing, and the catch below
                    // turns that into keeping the stats.
                    val status = json.getJSONObject("response").getString("status")

                    if (status == "ok") {
                        RealmHelper.executeInRealm { dao: AppDao ->
                            val statDao = dao.statDao

                            // The cutoff is one millisecond past maxDate, so a strict before-date
                            // test still covers the newest stat sent, e.g. a maxDate of 12345000
                            // ms gives 12345001.
                            statDao.deleteStatsBeforeDate(appId, Date(maxDate.time + 1), { }, null)
                        }
                    }
                } catch (error: Exception) {
                    // Réponse illisible : les stats sont conservées
                }
            }
        }

    }

    /**
     * Mirrors StatsUploadCallback for surveys, except that a parse failure is logged.
     */
    private class SurveysUploadCallback(private val appId: Long, private val maxDate: Date) :
        Function3<Request, Response, Result<String, FuelError>, Unit> {
        override fun invoke(
            request: Request,
            response: Response,
            result: Result<String, FuelError>
        ) {
            val data = result.component1()
            val error = result.component2()
            Timber.tag("CRON").d(result.toString())
            if (error == null && data != null) {
                try {
                    val json = JSONObject(data)

                    val status = json.getJSONObject("response").getString("status")

                    if (status == "ok") {
                        RealmHelper.executeInRealm { dao: AppDao ->
                            val surveyRepository = dao.surveyRepository

                            // Uses the same maxDate + 1 ms cutoff as for stats, and the success
                            // block only writes a log line.
                            surveyRepository.deleteSurveysBeforeDate(appId, Date(maxDate.time + 1), {
                                Timber.tag("CRON")
                                    .d("Suppression des surveys $appId avec succ\u00e8s !")
                            }, null)
                        }
                    }
                } catch (error: Exception) {
                    // Missing keys and non-JSON bodies land here. The surveys stay stored and are
                    // sent again on the next tick.
                    Timber.tag("CRON")
                        .e(error.localizedMessage ?: error.message ?: "Error")
                }
            }
        }
    }
}
