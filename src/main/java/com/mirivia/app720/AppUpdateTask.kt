/*
 * Parses a JSON reply held as a string and writes it into Realm in one write transaction on the
 * AsyncTask background thread, then runs a download pass for the files queued while writing.
 * doInBackground fixes the order of the sections. The profile and taxonomies come first, then
 * categories and sheets, so that sheets can find their tags and ads can find their categories and
 * sheets by id. Suggestion links and message cleanup run only after every list is written. Each
 * list goes through the generic sync walker, which also counts rows for the first half of the
 * progress, and the download pass drives the second half. Progress and the final DownloadResult
 * reach the dialog, the view model and the callback on the main thread.
 */
package com.mirivia.app720

import android.content.Context
import android.os.AsyncTask
import app.content.model.Ad
import app.content.model.Address
import app.content.model.Brand
import app.content.model.BusinessProfile
import app.content.model.ButtonActionFile
import app.content.model.ButtonGameImage
import app.content.model.Category
import app.content.model.Category2
import app.content.model.ChoiceField
import app.content.model.Condition
import app.content.model.ContentItem
import app.content.model.Division
import app.content.model.Download
import app.content.model.FieldOption
import app.content.model.FileItem
import app.content.model.FormField
import app.content.model.FormSection
import app.content.model.GForm
import app.content.model.Mail
import app.content.model.Message
import app.content.model.MessageState
import app.content.model.Notification2
import app.content.model.Phone
import app.content.model.QuizzAnswer
import app.content.model.SalesHours
import app.content.model.Score
import app.content.model.SheetImage
import app.content.model.SheetLink
import app.content.model.SheetOccurrence
import app.content.model.SheetRelation
import app.content.model.SheetStep
import app.content.model.SheetTag
import app.content.model.SheetTag2
import app.content.model.Shipping
import app.content.model.Stat
import app.content.model.TechSheet
import app.content.model.TechSheetCell
import app.content.model.TechSheetItem
import app.content.model.TechSheetMedia
import app.content.model.TechSheetSection
import app.data.dao.AppDao
import app.download.DownloadHelper
import app.download.deleteAllSubObjectsOrClearReferencesFromRealm
import app.download.queryAppPreference
import app.json.AppStatus
import app.json.JsonObjectUtils
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.app.ResultCallback
import com.mirivia.app720.base.BaseActivity
import com.mirivia.app720.util2.optDate
import com.mirivia.app720.util2.optFloat
import com.mirivia.app720.util2.optIntBoolean
import com.mirivia.app720.util2.optStringNotNull
import com.mirivia.app720.util2.stripAccents
import com.mirivia.app720.viewmodel.AppPreferencesViewModel
import com.mirivia.theswanhotelcollection.R
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmModel
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Stores the reply of /api/app (the app's content, as text in data) in Realm, then fetches the
 * files the content needs before it is shown. updateDate 0 is a first download: the content of
 * other apps and the previous content are cleared first. Each list entry carries a status:
 * "delete" removes the entry, "create" and "update" write it whole. The format is described in
 * API-APP-FORMAT.md. Progress goes to the dialog and, when given, to the view model as a Notice;
 * the result goes to resultCallback with appId.
 */
class AppUpdateTask(
        activity: BaseActivity,
        private val resultCallback: ResultCallback,
        private val appId: Long,
        private val preferenceManager: PreferenceManager,
        private val progressDialog: MaterialDialog?,
        private val data: String,
        private val updateDate: Long,
        private val lang: String,
        private val syncTime: Long,
        private val showProgress: Boolean,
        private val viewModel: AppPreferencesViewModel? = null
) : AsyncTask<String, Int, DownloadResult>() {

    companion object {
        /**
         * Tag under which Timber logs the caught exception and the final state.
         */
        private const val TAG = "AppUpdateTask"

        /**
         * Removes the messages the backend switched off, with their groups, and the seen states
         * of messages that no longer exist. Must run inside a write transaction.
         */
        fun cleanUpMessages(dao: AppDao) {
            // Each inactive message goes through deleteAllSubObjectsOrClearReferencesFromRealm one
            // by one before the whole result set is deleted in a single call.
            val inactive = dao.realm.where(Message::class.java).equalTo("active", false).findAll()
            inactive.forEach { it.deleteAllSubObjectsOrClearReferencesFromRealm() }
            inactive.deleteAllFromRealm()
            // The id set is built after the inactive messages are deleted, so their seen states
            // are dropped below as well. A Set keeps each contains check constant time however
            // many states there are.
            val messageIds = dao.realm.where(Message::class.java).findAll().map { it.id }.toSet()
            dao.realm.where(MessageState::class.java).findAll()
                    .filter { !messageIds.contains(it.id) }
                    .forEach { it.deleteFromRealm() }
        }
    }

    // Only the application context is kept, so the task does not hold the activity.
    private val context: Context = activity.applicationContext
    /**
     * Read here on the main thread at construction, because the activity itself is not kept for
     * the later progress updates.
     */
    private val noticeTitle: String = activity.getString(R.string.saving_data)

    /**
     * Number of entries in the eight lists that go through sync. It is fixed before the
     * transaction and is the divisor of the parsing half of the progress.
     */
    private var totalCount = 0
    /**
     * Entries handled so far by sync, including entries whose status is neither delete, create nor
     * update.
     */
    private var processedCount = 0

    /**
     * Runs on the main thread before doInBackground; the dialog is shown only when showProgress is
     * set.
     */
    override fun onPreExecute() {
        super.onPreExecute()
        if (showProgress) {
            // A dialog that can't be shown doesn't stop the update.
            try {
                progressDialog?.show()
            } catch (e: Exception) {
            }
        }
    }

    override fun doInBackground(vararg params: String?): DownloadResult {
        var realm: Realm? = null
        try {
            // A malformed reply throws here and, like any exception from the writes below, ends in
            // the catch with FAILED.
            val json = JSONObject(data)
            // This instance belongs to the background thread and is closed in finally on every
            // path, including the early CANCELED return.
            realm = Realm.getDefaultInstance()
            val dao = AppDao(realm)
            // A reply with 3 categories and 7 sheets and none of the other keys gives 10; a
            // missing key counts 0. Shippings, sales hours and orders are not counted because they
            // don't go through sync and call no reportRow.
            totalCount = listOf("categories", "sheets", "messages", "ads", "geofences", "forms", "survey_questions", "taxonomies")
                    .sumOf { json.optJSONArray(it)?.length() ?: 0 }
            processedCount = 0

            // Every write below shares this transaction, so a failure anywhere cancels all
            // changes, including the clearing done for a first download.
            realm.beginTransaction()
            // A first download starts from an empty content
            if (updateDate == 0L) {
                dao.deleteByAppId(appId)
            }
            // The profile is saved first; its timestamp is only set at the end, just before the
            // commit.
            json.optJSONObject("app")?.let { saveBusinessProfile(realm, it) }
            // Taxonomies must come before sheets, since saveSheet links a sheet only to tags that
            // are already stored.
            json.optJSONArray("taxonomies")?.let { syncTaxonomies(realm, it) }
            json.optJSONArray("categories")?.let { syncCategories(realm, dao, it) }
            json.optJSONArray("sheets")?.let { syncSheets(realm, dao, it) }
            json.optJSONArray("messages")?.let { syncMessages(realm, dao, it) }
            // Ads come after categories and sheets because they link to both by id and skip ids
            // that are not found.
            json.optJSONArray("ads")?.let { syncAds(realm, it) }
            json.optJSONArray("geofences")?.let { syncGeofences(realm, dao, it) }
            // New geofences: GeofenceViewModel registers them again once it sees this flag and the change
            if (json.has("geofences")) preferenceManager.setNeedRefreshGeofences(true)
            json.optJSONArray("forms")?.let { syncForms(realm, it) }
            json.optJSONArray("survey_questions")?.let { syncSurveyQuestions(realm, it) }
            json.optJSONArray("shippings")?.let { saveShippings(realm, it) }
            json.optJSONArray("sales_hours")?.let { saveSalesHours(realm, it) }
            // The user object and the orders are handed to the DAO helpers; orders get a date
            // format that reads days without a time.
            json.optJSONObject("user")?.let { dao.salesHoursDao.syncUser(it, null) }
            json.optJSONArray("orders")?.let {
                dao.orderQueries.syncOrders(it, null, SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()))
            }
            // Runs after every sheet is written, since a suggestion may name a sheet that comes
            // later in the list or one stored by an earlier update.
            linkSuggestions(realm)
            // Runs after syncMessages so that messages switched off in this reply are removed in
            // the same transaction.
            cleanUpMessages(dao)
            // The messages of a database from before the seen states are all taken as seen
            if (preferenceManager.isShouldMigrateMessageSeen()) {
                // markSeen also writes a MessageState for each message, so the seen flag is kept
                // when syncMessages later rewrites the message.
                realm.where(Message::class.java).findAll().forEach { markSeen(realm, it) }
            }

            // Cancellation is checked only here, after all writes. A cancel requested before this
            // point rolls everything back; one requested later still lets the commit and the
            // download pass run.
            if (isCancelled) {
                realm.cancelTransaction()
                return DownloadResult.CANCELED
            }
            // The timestamp is set last: a stored profile with a timestamp is a complete content
            realm.queryAppPreference(appId).findFirst()?.apply {
                timestamp = syncTime
                currentLanguage = lang
            }
            // Nothing of the reply is visible to other Realm instances until this commit.
            realm.commitTransaction()
            // Both preferences are written only after a successful commit; clearing the migration
            // flag makes the mark-all-seen step run once.
            preferenceManager.setShouldMigrateMessageSeen(false)
            preferenceManager.setAppLanguage(appId, lang)

            // The files the first screens need are fetched before the content is shown; the
            // others are fetched later (ExecutorTask) or when opened.
            val threads = Runtime.getRuntime().availableProcessors()
            // With done 0 and total 4 the progress is 50 + 1*50/4 = 62 by integer division; with
            // done 3 it is 100. Any value above 100 is dropped by onProgressUpdate.
            DownloadHelper.downloadAll(context, Executors.newFixedThreadPool(threads), true) { done, total ->
                if (total > 0) publishProgress(50 + (done + 1) * 50 / total)
            }
            // updateDate tells a first download from an update, so the callback receives different
            // success values for the same work.
            return if (updateDate == 0L) DownloadResult.SUCCESS_DOWNLOAD else DownloadResult.SUCCESS_UPDATE
        } catch (e: Exception) {
            Timber.tag(TAG).e(e)
            // The transaction is cancelled only if still open, because the exception may come
            // after the commit, from the download pass, when there is nothing left to roll back.
            if (realm?.isInTransaction == true) realm.cancelTransaction()
            return DownloadResult.FAILED
        } finally {
            realm?.close()
        }
    }

    override fun onProgressUpdate(vararg values: Int?) {
        super.onProgressUpdate(*values)
        // A null first value ends the call. Values outside 0..100 reach neither the dialog nor the
        // view model.
        val progress = values[0] ?: return
        if (progress in 0..100) {
            progressDialog?.setProgress(progress)
            // The view model gets a Notice with the saving title and the current percentage,
            // posted from the main thread.
            viewModel?.postViewState(UiState.Notice(title = noticeTitle, messageRes = progress))
        }
    }

    /**
     * Runs on the main thread with the value doInBackground returned.
     */
    override fun onPostExecute(result: DownloadResult) {
        super.onPostExecute(result)
        Timber.tag(TAG).d("AppUpdateState : $result")
        notifyResult(result)
    }

    /**
     * AsyncTask calls this instead of onPostExecute once cancel was requested, so the callback
     * then gets CANCELED whatever doInBackground returned.
     */
    override fun onCancelled() {
        super.onCancelled()
        notifyResult(DownloadResult.CANCELED)
    }

    /**
     * Shared by both end paths, so the dialog is closed and the callback told once per run.
     */
    private fun notifyResult(result: DownloadResult) {
        if (showProgress) {
            try {
                // As in onPreExecute, a dialog that fails to close doesn't keep the callback below
                // from running.
                progressDialog?.cancel()
            } catch (e: Exception) {
            }
        }
        resultCallback.onAppUpdateStateChanged(result, appId)
    }

    // Parsing: the rows before the files take the first half of the progress
    private fun reportRow() {
        // With 12 of 40 entries done the progress is 12*50/40 = 15; it reaches 50 when every
        // counted entry is handled.
        processedCount++
        if (totalCount > 0) publishProgress(processedCount * 50 / totalCount)
    }

    /**
     * A missing or null value gives an empty string, so non-null string fields always get a value.
     */
    private fun JSONObject.text(name: String): String = optStringNotNull(name) ?: ""

    /**
     * optDouble returns NaN for a missing or non-numeric value; that is mapped to null so
     * coordinates stay unset instead of holding NaN.
     */
    private fun JSONObject.double(name: String): Double? = optDouble(name).takeIf { !it.isNaN() }

    /**
     * Null for an absent key or a JSON null; a present value that isn't a number still gives
     * optInt's 0.
     */
    private fun JSONObject.int(name: String): Int? = if (has(name) && !isNull(name)) optInt(name) else null

    /**
     * A null array or a null conversion gives an empty list, so the loops over it run zero times.
     */
    private fun objects(array: JSONArray?): List<JSONObject> = JsonObjectUtils.toJsonObjectList(array, false) ?: emptyList()

    /**
     * A null array gives length 0, so the non-null assertion inside map is never reached with a
     * null array.
     */
    private fun strings(array: JSONArray?): List<String> = (0 until (array?.length() ?: 0)).map { array!!.optString(it) }

    /**
     * Search columns hold the text after stripAccents, lowercased in the default locale, so the
     * search queries compare one form of the text.
     */
    private fun search(text: String): String = text.stripAccents().lowercase(Locale.getDefault())

    /**
     * Walks the entries of a list: a "delete" entry is removed with its sub-objects, a "create"
     * or "update" one is found by its id (or created) and written by fill.
     */
    private fun <T : RealmModel> sync(array: JSONArray, find: (JSONObject) -> T?, create: (JSONObject) -> T, delete: (T) -> Unit, fill: (T, JSONObject) -> Unit) {
        // Each entry counts toward the progress before its status is read. getString throws on a
        // missing status, which fails the whole update. Statuses other than the three known ones
        // are skipped. A delete whose id is not stored does nothing. A create for an id that
        // already exists updates that object, because create is only called when find returns
        // null.
        for (json in objects(array)) {
            reportRow()
            val status = json.getString("status")
            if (status == AppStatus.delete.name) {
                find(json)?.let(delete)
            } else if (status == AppStatus.update.name || status == AppStatus.create.name) {
                fill(find(json) ?: create(json), json)
            }
        }
    }

    /**
     * Nothing is queued when the name or the URL is empty. The record carries syncTime together
     * with the required and onDemand flags.
     */
    private fun queueDownload(realm: Realm, kind: Int, typeId: String, name: String, url: String, required: Boolean, onDemand: Boolean = false) {
        if (name.isNotEmpty() && url.isNotEmpty()) {
            DownloadHelper.updateDownload(realm, kind, typeId, name, url, required, onDemand, syncTime)
        }
    }

    /**
     * The query is cut first and then everything up to the last slash, so "media/2/photo.jpg?v=3"
     * gives "photo.jpg". A URL without a slash is kept whole, minus its query.
     */
    private fun fileName(url: String): String = url.substringBefore('?').substringAfterLast('/')

    private fun groups(dao: AppDao, allOf: RealmList<app.content.model.Group>, oneOf: RealmList<app.content.model.Group>, json: JSONObject) {
        // Reads the entry's "groups" object and lets the DAO fill the all-of and one-of lists of
        // the owner.
        dao.addGroupsFromJson(allOf, oneOf, json.optJSONObject("groups"))
    }

    // App

    private fun saveBusinessProfile(realm: Realm, json: JSONObject) {
        // The profile is looked up by appId and, on a first download or after clearing, created
        // with that localId.
        val profile = realm.queryAppPreference(appId).findFirst()
                ?: realm.createObject(BusinessProfile::class.java).apply { localId = appId }
        // Sub-objects are cleared before the fields are written again, so the lists filled below
        // start from what this reply sends.
        profile.deleteAllSubObjectsOrClearReferencesFromRealm()
        profile.apply {
            appName = json.text("name")
            description = json.optStringNotNull("description")
            isActive = json.optIntBoolean("active")
            backgroundColor = json.text("background_color")
            homeGradientColor = json.text("home_gradient_color")
            strings(json.optJSONArray("colors")).forEach { colors.add(it) }
            street = json.text("street")
            street2 = json.text("street2")
            streetNumber = json.text("street_number")
            zipcode = json.text("zipcode")
            locality = json.text("locality")
            countryShort = json.text("country")
            // The country name is built from the stored code and is given in the device's default
            // language.
            countryLong = Locale("", countryShort).displayCountry
            latitude = json.double("latitude")
            longitude = json.double("longitude")
            phoneNumber = json.text("phone")
            imageURI = json.text("image")
            // An explicit image_name wins; otherwise the name is the last path segment of the
            // image URL, which is also the file name the download is stored under.
            imageName = json.optStringNotNull("image_name") ?: fileName(imageURI)
            logoURI = json.text("logo")
            logoName = json.optStringNotNull("logo_name") ?: fileName(logoURI)
            strings(json.optJSONArray("languages")).forEach { languages.add(it) }
            defaultLanguage = json.text("default_language")
            isMultiLanguage = json.optIntBoolean("payments_catalog_mode")
            paymentsCatalogModeNotice = json.text("payments_catalog_mode_notice")
            isOpen = json.optIntBoolean("open")
            isPickup = json.optIntBoolean("pickup")
            isOnline = json.optIntBoolean("online")
            isVip = json.optIntBoolean("vip")
            isOutdoor = json.optIntBoolean("outdoor")
            isDelivery = json.optIntBoolean("delivery")
            isReservable = json.optIntBoolean("reservable")
            isAutoConfirm = json.optIntBoolean("auto_confirm")
            isSearchable = json.optIntBoolean("searchable")
            isPromoted = json.optIntBoolean("promoted")
            isVerified = json.optIntBoolean("verified")
            // Two columns when the reply has no column_count.
            columnCount = json.optInt("column_count", 2)
            userConnectionType = json.text("user_connection_type")
            userConnectionDomains.clear() // not among the sub-objects cleared above: an update would add them twice
            strings(json.optJSONArray("user_connection_domains")).forEach { userConnectionDomains.add(it) }
            categoriesStyle = json.text("categories_style")
            headerStyle = json.text("header_style")
            // Grouped by month when agenda_group is missing or null.
            agendaGroup = json.optStringNotNull("agenda_group") ?: "month"
        }
        val id = appId.toString()
        // The image and the logo are both queued as required, under the app id as a string.
        queueDownload(realm, Download.ImageRequestKind.appImage(), id, profile.imageName, profile.imageURI, true)
        queueDownload(realm, Download.ImageRequestKind.appLogo(), id, profile.logoName, profile.logoURI, true)
    }

    // Taxonomies: the tags sheets are filed under, in groups

    private fun syncTaxonomies(realm: Realm, array: JSONArray) {
        // Taxonomies are kept as SheetStep rows keyed by the int id; delete clears sub-objects
        // before removing the row.
        sync(array,
                { realm.where(SheetStep::class.java).equalTo("id", it.getInt("id")).findFirst() },
                { realm.createObject(SheetStep::class.java).apply { id = it.getInt("id") } },
                { it.deleteAllSubObjectsOrClearReferencesFromRealm(); it.deleteFromRealm() },
                { taxonomy, json ->
                    taxonomy.title = json.text("title")
                    taxonomy.position = json.optInt("position")
                    // Tags are kept by id, so the sheets filed under them stay linked
                    taxonomy.steps.clear()
                    // Tags are reused by their long id and created only when new. A tag left out
                    // of a taxonomy's list is only unlinked from it, not deleted.
                    for (tagJson in objects(json.optJSONArray("tags"))) {
                        val tagId = tagJson.getLong("id")
                        val tag = realm.where(SheetTag2::class.java).equalTo("id", tagId).findFirst()
                                ?: realm.createObject(SheetTag2::class.java).apply { id = tagId }
                        // The owning taxonomy id is rewritten on every save, so a tag moved to
                        // another taxonomy points at the new one.
                        tag.taxonomyId = taxonomy.id
                        tag.title = tagJson.text("title")
                        tag.titleSearch = search(tag.title)
                        tag.position = tagJson.optInt("position")
                        tag.colorIndex = tagJson.optInt("color_index")
                        taxonomy.steps.add(tag)
                    }
                })
    }

    // Categories

    private fun syncCategories(realm: Realm, dao: AppDao, array: JSONArray) {
        // Categories use their string id as primary key, given to createObject at creation.
        sync(array,
                { realm.where(Category::class.java).equalTo("id", it.getString("id")).findFirst() },
                { realm.createObject(Category::class.java, it.getString("id")) },
                { it.deleteAllSubObjectsOrClearReferencesFromRealm(); it.deleteFromRealm() },
                { category, json ->
                    category.deleteAllSubObjectsOrClearReferencesFromRealm()
                    category.apply {
                        parentId = json.text("parent_id")
                        title = json.text("title")
                        titleSearch = search(title)
                        subtitle = json.text("subtitle")
                        type = json.text("type")
                        childrenType = json.text("children_type")
                        hadesCategoryId = json.optStringNotNull("hades_category_id")
                        image = json.text("image")
                        imageName = json.optStringNotNull("image_name") ?: fileName(image)
                        icon = json.text("icon")
                        color = json.optInt("color")
                        sort = json.optInt("sort")
                        sortType = json.optStringNotNull("sort_type") ?: Category.defaultSort
                        tag = json.optStringNotNull("tag")
                        displayType = json.text("display_type")
                        displayStyle = json.text("display_style")
                        showSchedule = json.optIntBoolean("show_schedule")
                        showPlace = json.optIntBoolean("show_place")
                        showDate = json.optIntBoolean("show_date")
                        showDateCreated = json.optIntBoolean("show_date_created")
                        showAddress = json.optIntBoolean("show_address")
                        mapType = json.text("map_type")
                        isPoisVisible = json.optIntBoolean("pois_visible")
                        isMapUiEnabled = json.optIntBoolean("map_ui_enabled")
                        isUserLocationIncluded = json.optIntBoolean("user_location_included")
                        isSheetNavigationEnabled = json.optIntBoolean("sheet_navigation_enabled")
                        // The track name comes from gpx_track_name or else from the gpx_track URL;
                        // the download below uses that same URL.
                        gpxTrack = json.optStringNotNull("gpx_track_name") ?: fileName(json.text("gpx_track"))
                        url = json.text("url")
                        callNumber = json.text("call_number")
                        linkType = json.text("link_type")
                        linkSheetId = json.text("link_sheet_id")
                        infoSheetId = json.text("info_sheet_id")
                        code = json.text("code")
                        // A category has a code exactly when the code string is not empty.
                        hasCode = code.isNotEmpty()
                        active = json.optIntBoolean("active")
                        visible = json.optIntBoolean("visible")
                        hidden = json.optIntBoolean("hidden")
                        isPast = json.optIntBoolean("past")
                        startDate = json.optDate("start_date")
                        endDate = json.optDate("end_date")
                        publishDate = json.optDate("publish_date")
                        expiryDate = json.optDate("expiry_date")
                        created = json.optDate("created")
                        timestamp = json.optDate("modified")
                    }
                    // Photos are created anew on every save; their position falls back to their
                    // index in the array.
                    for ((index, imageJson) in objects(json.optJSONArray("photos")).withIndex()) {
                        category.photos.add(createImage(realm, imageJson, category.id, index))
                    }
                    groups(dao, category.groupsAllOf, category.groupsOneOf, json)
                    queueDownload(realm, Download.ImageRequestKind.categoryImage(), category.id, category.imageName, category.image, true)
                    // The GPX file is queued as not required; queueDownload skips it when there is
                    // no track URL.
                    queueDownload(realm, Download.ImageRequestKind.categoryGpx(), category.id, category.gpxTrack, json.text("gpx_track"), false)
                })
    }

    private fun createImage(realm: Realm, json: JSONObject, ownerId: String, index: Int): SheetImage {
        return realm.createObject(SheetImage::class.java).apply {
            url = json.text("url")
            // The thumbnail and the large image fall back to the main URL when the reply gives
            // none.
            thumbnailUrl = json.optStringNotNull("thumbnail_url") ?: url
            largeUrl = json.optStringNotNull("large_url") ?: url
            fileName = json.optStringNotNull("file_name") ?: fileName(url)
            title = json.text("title")
            copyright = json.text("copyright")
            isMain = json.optIntBoolean("main")
            sheetId = ownerId
            // The third photo of an entry without a position gets position 2.
            position = json.optInt("position", index)
        }
    }

    // Sheets

    private fun syncSheets(realm: Realm, dao: AppDao, array: JSONArray) {
        sync(array,
                { realm.where(ContentItem::class.java).equalTo("id", it.getString("id")).findFirst() },
                { realm.createObject(ContentItem::class.java, it.getString("id")) },
                { deleteSheet(it) },
                { sheet, json -> saveSheet(realm, dao, sheet, json) })
    }

    /**
     * Occurrences, quiz answers and the tech sheet with its own sub-objects are deleted explicitly
     * before the generic clear and the removal of the sheet, the same steps saveSheet starts with.
     */
    private fun deleteSheet(sheet: ContentItem) {
        sheet.occurrences.deleteAllFromRealm()
        sheet.buttonQuizzAnswers.deleteAllFromRealm()
        sheet.techSheet?.let { it.deleteAllSubObjectsOrClearReferencesFromRealm(); it.deleteFromRealm() }
        sheet.deleteAllSubObjectsOrClearReferencesFromRealm()
        sheet.deleteFromRealm()
    }

    private fun saveSheet(realm: Realm, dao: AppDao, sheet: ContentItem, json: JSONObject) {
        // Sub-objects that only this sheet holds are rebuilt from the entry
        sheet.occurrences.deleteAllFromRealm()
        sheet.buttonQuizzAnswers.deleteAllFromRealm()
        sheet.techSheet?.let { it.deleteAllSubObjectsOrClearReferencesFromRealm(); it.deleteFromRealm() }
        // Set to null so the sheet doesn't keep a reference to the row just deleted when the entry
        // brings no tech sheet.
        sheet.techSheet = null
        sheet.deleteAllSubObjectsOrClearReferencesFromRealm()
        val id = sheet.id
        sheet.apply {
            // The source is kept from the stored sheet when the entry doesn't send one.
            source = json.optStringNotNull("source") ?: source
            type = json.text("type")
            active = json.optIntBoolean("active")
            visible = json.optIntBoolean("visible")
            hidden = json.optIntBoolean("hidden")
            published = json.optIntBoolean("published")
            available = json.optIntBoolean("available")
            enabled = json.optIntBoolean("enabled")
            online = json.optIntBoolean("online")
            featured = json.optIntBoolean("featured")
            focus = json.optIntBoolean("focus")
            focusSort = json.optInt("focus_sort")
            mandatory = json.optIntBoolean("mandatory")
            title = json.text("title")
            titleSearch = search(title)
            body = json.text("body")
            bodySearch = search(body)
            reference = json.text("reference")
            placeholder = json.optStringNotNull("placeholder")
            website = json.optStringNotNull("website")
            code = json.text("code")
            rating = json.optFloat("rating")
            placeName = json.text("place_name")
            placeNameSearch = search(placeName)
            position = json.optInt("position")
            index = json.optInt("index")
            sortOrder = json.optInt("sort_order")
            created = json.optDate("created")
            // A missing modified date becomes the time of this save.
            modified = json.optDate("modified") ?: Date()
            publishDate = json.optDate("publish_date")
            startDate = json.optDate("start_date")
            endDate = json.optDate("end_date")
            dateStart = json.optDate("date_start")
            dateEnd = json.optDate("date_end")
            // A sheet counts as dated when either bound of date_start and date_end is set.
            isDateAvailable = dateStart != null || dateEnd != null
            hiddenFromAgenda = json.optIntBoolean("hidden_from_agenda")
            buttonEnabled = json.optIntBoolean("button_enabled")
            buttonActionType = json.text("button_action_type")
            buttonTitle = json.text("button_title")
            buttonActionLinkId = json.text("button_action_link_id")
            isTourEnd = json.optIntBoolean("tour_end")
            buttonMail = json.text("button_mail")
            buttonMailBody = json.text("button_mail_body")
            buttonPhone = json.text("button_phone")
            buttonWebsite = json.text("button_website")
            questionQuizz = json.text("question_quizz")
            gameIntroduction = json.text("game_introduction")
            buttonGameImagesJson = json.optJSONArray("button_game_images")?.toString()
            suggestionsEnabled = json.optIntBoolean("suggestions_enabled")
            suggestionsTitle = json.text("suggestions_title")
            // hasAudio is true exactly when the entry gives an audio file URL.
            hasAudio = json.text("audio_file").isNotEmpty()
            audioFileUri = json.text("audio_file")
            audioTitle = json.text("audio_title")
            audioDuration = json.optLong("audio_duration")
        }
        for (addressJson in objects(json.optJSONArray("addresses"))) {
            sheet.addresses.add(realm.createObject(Address::class.java).apply {
                setTitle(addressJson.text("title"))
                setStreet(addressJson.text("street"))
                setStreet2(addressJson.text("street2"))
                setStreetNumber(addressJson.text("street_number"))
                box = addressJson.text("box")
                setZipcode(addressJson.text("zipcode"))
                setCity(addressJson.text("city"))
                region = addressJson.text("region")
                setCountry(addressJson.text("country"))
                setFloor(addressJson.optInt("floor"))
                latitude = addressJson.double("latitude")
                longitude = addressJson.double("longitude")
            })
        }
        for (mailJson in objects(json.optJSONArray("mails"))) {
            sheet.mails.add(realm.createObject(Mail::class.java).apply {
                label = mailJson.text("label"); value = mailJson.text("value"); type = mailJson.text("type")
            })
        }
        for (phoneJson in objects(json.optJSONArray("phones"))) {
            sheet.phones.add(realm.createObject(Phone::class.java).apply {
                label = phoneJson.text("label"); value = phoneJson.text("value"); type = phoneJson.text("type")
            })
        }
        for (websiteJson in objects(json.optJSONArray("websites"))) {
            sheet.websites.add(realm.createObject(SheetRelation::class.java).apply {
                url = websiteJson.text("url"); label = websiteJson.text("label"); type = websiteJson.text("type")
            })
        }
        for ((index, photoJson) in objects(json.optJSONArray("photos")).withIndex()) {
            val photo = createImage(realm, photoJson, id, index)
            sheet.photos.add(photo)
            // Each photo is queued twice under one file name: the thumbnail as required, the large
            // image as optional.
            queueDownload(realm, Download.ImageRequestKind.sheetPreview(), id, photo.fileName, photo.thumbnailUrl, true)
            queueDownload(realm, Download.ImageRequestKind.sheetPhoto(), id, photo.fileName, photo.largeUrl, false)
        }
        for (fileJson in objects(json.optJSONArray("files"))) {
            val file = realm.createObject(FileItem::class.java).apply {
                url = fileJson.text("url")
                name = fileJson.optStringNotNull("name") ?: fileName(url)
                title = fileJson.text("title")
                extension = fileJson.optStringNotNull("extension") ?: name.substringAfterLast('.', "")
            }
            sheet.files.add(file)
            // Attached files are queued on demand and not as required.
            queueDownload(realm, Download.ImageRequestKind.sheetFile(), id, file.name, file.url, false, true)
        }
        for (suggestionId in strings(json.optJSONArray("suggestions"))) {
            // Only the target id is stored here; linkSuggestions fills in the sheet once every
            // sheet is written.
            sheet.suggestions.add(realm.createObject(SheetLink::class.java).apply { sheetId = suggestionId })
        }
        for (tagId in strings(json.optJSONArray("tags"))) {
            // A tag id that is not a number becomes -1, which matches no tag. Ids with no stored
            // tag are skipped.
            realm.where(SheetTag2::class.java).equalTo("id", tagId.toLongOrNull() ?: -1L).findFirst()?.let { sheet.tags.add(it) }
        }
        for ((index, categoryJson) in objects(json.optJSONArray("categories")).withIndex()) {
            sheet.sheetCategories.add(realm.createObject(SheetTag::class.java).apply {
                categoryId = categoryJson.getString("id")
                name = categoryJson.text("name")
                // A category entry without a position takes its index in the array.
                position = categoryJson.optInt("position", index)
            })
        }
        for (fileJson in objects(json.optJSONArray("button_action_files"))) {
            val file = realm.createObject(ButtonActionFile::class.java).apply {
                url = fileJson.text("url")
                name = fileJson.optStringNotNull("name") ?: fileName(url)
            }
            sheet.buttonActionFiles.add(file)
            queueDownload(realm, Download.ImageRequestKind.sheetActionButtonFile(), id, file.name, file.url, false)
        }
        for (answerJson in objects(json.optJSONArray("button_quizz_answers"))) {
            sheet.buttonQuizzAnswers.add(realm.createObject(QuizzAnswer::class.java).apply {
                answer = answerJson.text("answer")
                correct = answerJson.optIntBoolean("correct")
            })
        }
        for (imageJson in objects(json.optJSONArray("button_game_images"))) {
            val image = realm.createObject(ButtonGameImage::class.java).apply {
                url = imageJson.text("url")
                fileName = imageJson.optStringNotNull("file_name") ?: fileName(url)
            }
            sheet.buttonGameImages.add(image)
            queueDownload(realm, Download.ImageRequestKind.sheetGame(), id, image.fileName, image.url, false)
            // The high-resolution image is queued only when url_hi is given, and it shares the
            // file name of the normal image.
            imageJson.optStringNotNull("url_hi")?.let {
                queueDownload(realm, Download.ImageRequestKind.sheetGameHi(), id, image.fileName, it, false)
            }
        }
        for (variationJson in objects(json.optJSONArray("product_variations"))) {
            // Each variation is created with its own id as primary key.
            val variation = realm.createObject(Category2::class.java, variationJson.getLong("id"))
            variationJson.optJSONObject("division")?.let { divisionJson ->
                variation.division = realm.where(Division::class.java).equalTo("id", divisionJson.getLong("id")).findFirst()
                        ?: realm.createObject(Division::class.java, divisionJson.getLong("id"))
                variation.division?.name = divisionJson.text("name")
            }
            for (optionJson in objects(variationJson.optJSONArray("options"))) {
                val option = realm.createObject(Score::class.java, optionJson.getLong("id"))
                // The option's price is stored in weight and is 0 when missing.
                option.weight = optionJson.optFloat("price") ?: 0f
                optionJson.optJSONObject("brand")?.let { brandJson ->
                    option.owner = realm.where(Brand::class.java).equalTo("id", brandJson.getLong("id")).findFirst()
                            ?: realm.createObject(Brand::class.java, brandJson.getLong("id"))
                    option.owner?.name = brandJson.text("name")
                }
                variation.options.add(option)
            }
            sheet.productVariationsTypes.add(variation)
        }
        json.optJSONObject("tech_sheet")?.let { sheet.techSheet = createTechSheet(realm, id, it) }
        for ((index, occurrenceJson) in objects(json.optJSONArray("occurrences")).withIndex()) {
            sheet.occurrences.add(realm.createObject(SheetOccurrence::class.java).apply {
                // An occurrence without an id gets the sheet id and its index, so the third one of
                // sheet "s1" becomes "s1_2".
                this.id = occurrenceJson.optStringNotNull("id") ?: "${id}_$index"
                title = occurrenceJson.text("title")
                description = occurrenceJson.text("description")
                // A missing start becomes Date(0), the epoch; a missing end takes the start.
                startDate = occurrenceJson.optDate("start_date") ?: Date(0)
                endDate = occurrenceJson.optDate("end_date") ?: startDate
                startTime = occurrenceJson.optStringNotNull("start_time")
                endTime = occurrenceJson.optStringNotNull("end_time")
            })
        }
        groups(dao, sheet.groupsAllOf, sheet.groupsOneOf, json)
    }

    private fun createTechSheet(realm: Realm, sheetId: String, json: JSONObject): TechSheet {
        val techSheet = realm.createObject(TechSheet::class.java)
        for (sectionJson in objects(json.optJSONArray("sections"))) {
            val sectionId = sectionJson.getLong("id")
            // A section with the same id is deleted first, since Realm's createObject throws when
            // the primary key already exists.
            realm.where(TechSheetSection::class.java).equalTo("id", sectionId).findFirst()?.let {
                it.deleteAllSubObjectsOrClearReferencesFromRealm(); it.deleteFromRealm()
            }
            val section = realm.createObject(TechSheetSection::class.java, sectionId).apply {
                this.sheetId = sheetId
                position = sectionJson.optInt("position")
                title = sectionJson.text("title")
                subtitle = sectionJson.optStringNotNull("subtitle")
                footer = sectionJson.optStringNotNull("footer")
                isVisible = sectionJson.optIntBoolean("visible")
            }
            for (fieldJson in objects(sectionJson.optJSONArray("fields"))) {
                val field = realm.createObject(ChoiceField::class.java).apply {
                    setTitle(fieldJson.text("title"))
                    setType(fieldJson.text("type"))
                    setDefaultValue(fieldJson.text("default_value"))
                }
                for (cellJson in objects(fieldJson.optJSONArray("values"))) {
                    field.getValues().add(realm.createObject(TechSheetCell::class.java).apply {
                        clientId = cellJson.optStringNotNull("client_id")
                        value = cellJson.optStringNotNull("value")
                    })
                }
                section.fields.add(field)
            }
            techSheet.sections.add(section)
        }
        for (mediaJson in objects(json.optJSONArray("photos"))) {
            techSheet.photos.add(realm.createObject(TechSheetMedia::class.java).apply {
                url = mediaJson.text("url"); title = mediaJson.text("title")
            })
        }
        for (clientJson in objects(json.optJSONArray("clients"))) {
            techSheet.clients.add(realm.createObject(TechSheetItem::class.java).apply {
                id = clientJson.text("id"); label = clientJson.text("label")
            })
        }
        return techSheet
    }

    /**
     * Suggestions name other sheets by id; they are linked once every sheet is stored.
     */
    private fun linkSuggestions(realm: Realm) {
        // Every SheetLink in the store is relinked, not only those of this reply; a link whose
        // sheet no longer exists gets null.
        realm.where(SheetLink::class.java).findAll().forEach { link ->
            link.sheet = realm.where(ContentItem::class.java).equalTo("id", link.sheetId).findFirst()
        }
    }

    // Messages

    private fun syncMessages(realm: Realm, dao: AppDao, array: JSONArray) {
        sync(array,
                { realm.where(Message::class.java).equalTo("id", it.getString("id")).findFirst() },
                { realm.createObject(Message::class.java, it.getString("id")) },
                { it.deleteAllSubObjectsOrClearReferencesFromRealm(); it.deleteFromRealm() },
                { message, json ->
                    message.deleteAllSubObjectsOrClearReferencesFromRealm()
                    message.apply {
                        type = json.optStringNotNull("type") ?: Message.typeNotification
                        title = json.text("title")
                        body = json.text("body")
                        created = json.optDate("created")
                        active = json.optIntBoolean("active")
                        imageUrl = json.text("image")
                        // The image name comes from image_name or else from the last path segment
                        // of the image URL.
                        imageName = json.optStringNotNull("image_name") ?: fileName(imageUrl)
                        imageTitle = json.text("image_title")
                        // The zoom image falls back to the normal image URL.
                        zoomImageUrl = json.optStringNotNull("zoom_image") ?: imageUrl
                        actionType = json.optStringNotNull("action_type") ?: Message.defaultActionType
                        actionTitle = json.text("action_title")
                        relatedId = json.text("related_id")
                        // The seen state outlives the message's updates
                        seen = realm.where(MessageState::class.java).equalTo("id", id).findFirst()?.seen ?: false
                    }
                    groups(dao, message.groupsAllOf, message.groupsOneOf, json)
                    // Message images are queued as not required.
                    queueDownload(realm, Download.ImageRequestKind.messageImage(), message.id, message.imageName, message.imageUrl, false)
                })
    }

    /**
     * Both the message and its MessageState are marked, creating the state when the message has
     * none yet.
     */
    private fun markSeen(realm: Realm, message: Message) {
        message.seen = true
        val state = realm.where(MessageState::class.java).equalTo("id", message.id).findFirst()
                ?: realm.createObject(MessageState::class.java, message.id)
        state.seen = true
    }

    // Ads

    private fun syncAds(realm: Realm, array: JSONArray) {
        sync(array,
                { realm.where(Ad::class.java).equalTo("id", it.getLong("id")).findFirst() },
                { realm.createObject(Ad::class.java, it.getLong("id")) },
                { it.deleteAllSubObjectsOrClearReferencesFromRealm(); it.deleteFromRealm() },
                { ad, json ->
                    ad.deleteAllSubObjectsOrClearReferencesFromRealm()
                    ad.apply {
                        type = json.optStringNotNull("type") ?: Ad.typeImage
                        displayType = json.text("display_type")
                        active = json.optIntBoolean("active")
                        from = json.optDate("from")
                        to = json.optDate("to")
                        position = json.optInt("position")
                        url = json.text("url")
                        imageUrl = json.text("image")
                        imageFileName = json.optStringNotNull("image_name") ?: fileName(imageUrl)
                        videoUrl = json.text("video")
                        videoFileName = json.optStringNotNull("video_name") ?: fileName(videoUrl)
                    }
                    strings(json.optJSONArray("category_ids")).forEach { categoryId ->
                        realm.where(Category::class.java).equalTo("id", categoryId).findFirst()?.let { ad.categories.add(it) }
                    }
                    strings(json.optJSONArray("sheet_ids")).forEach { sheetId ->
                        realm.where(ContentItem::class.java).equalTo("id", sheetId).findFirst()?.let { ad.sheets.add(it) }
                    }
                    // Ads shown full screen on a category or a sheet get the full-screen image
                    // kind; all other display types get the normal one.
                    val kind = if (ad.displayType == Ad.DISPLAY_TYPE_FULL_CATEGORY || ad.displayType == Ad.DISPLAY_TYPE_FULL_SHEET)
                        Download.ImageRequestKind.adFullscreenImage() else Download.ImageRequestKind.adImage()
                    // The ad image is queued as required, under the ad id as a string.
                    queueDownload(realm, kind, ad.id.toString(), ad.imageFileName, ad.imageUrl, true)
                })
    }

    // Geofences

    private fun syncGeofences(realm: Realm, dao: AppDao, array: JSONArray) {
        // Geofences are Condition rows keyed by their long id.
        sync(array,
                { realm.where(Condition::class.java).equalTo("id", it.getLong("id")).findFirst() },
                { realm.createObject(Condition::class.java, it.getLong("id")) },
                { it.deleteAllSubObjectsOrClearReferencesFromRealm(); it.deleteFromRealm() },
                { geofence, json ->
                    geofence.deleteAllSubObjectsOrClearReferencesFromRealm()
                    geofence.apply {
                        active = json.optIntBoolean("active")
                        negated = json.optIntBoolean("negated")
                        // The fence: maximum holds the latitude, minimum the longitude and
                        // minCount the radius in metres; maxCount is the delay in hours between
                        // two notifications of the fence (GeofenceListBuilder, showGeofenceNotification).
                        maximum = json.double("latitude") ?: 0.0
                        minimum = json.double("longitude") ?: 0.0
                        minCount = json.optInt("radius")
                        maxCount = json.optInt("delay")
                        // The enter and exit notifications are created anew on each save and stay
                        // null when the entry has none.
                        startOperator = json.optJSONObject("enter_notification")?.let { createNotification(realm, it) }
                        endOperator = json.optJSONObject("exit_notification")?.let { createNotification(realm, it) }
                    }
                    groups(dao, geofence.groupsAllOf, geofence.groupsOneOf, json)
                })
    }

    private fun createNotification(realm: Realm, json: JSONObject): Notification2 {
        return realm.createObject(Notification2::class.java).apply {
            title = json.optStringNotNull("title")
            text = json.optStringNotNull("text")
            linkType = json.optStringNotNull("link_type")
            linkId = json.optStringNotNull("link_id")
        }
    }

    // Forms

    private fun syncForms(realm: Realm, array: JSONArray) {
        sync(array,
                { realm.where(GForm::class.java).equalTo("id", it.getLong("id")).findFirst() },
                { realm.createObject(GForm::class.java, it.getLong("id")) },
                { it.deleteAllSubObjectsOrClearReferencesFromRealm(); it.deleteFromRealm() },
                { form, json ->
                    form.deleteAllSubObjectsOrClearReferencesFromRealm()
                    // The form keeps its id; its sections are rebuilt below from the entry.
                    form.confirmationMessage = json.optStringNotNull("confirmation_message")
                    for (sectionJson in objects(json.optJSONArray("sections"))) {
                        val section = realm.createObject(FormSection::class.java).apply {
                            title = sectionJson.text("title")
                            // Sections have one column when none is given.
                            columns = sectionJson.optInt("columns", 1)
                        }
                        for (fieldJson in objects(sectionJson.optJSONArray("fields"))) {
                            val fieldId = fieldJson.getLong("id")
                            // A field with the same id is deleted first, since createObject throws
                            // on an existing primary key and a field may also move between forms.
                            realm.where(FormField::class.java).equalTo("id", fieldId).findFirst()?.let {
                                it.deleteAllSubObjectsOrClearReferencesFromRealm(); it.deleteFromRealm()
                            }
                            val field = realm.createObject(FormField::class.java, fieldId).apply {
                                order = fieldJson.optInt("order")
                                type = fieldJson.text("type")
                                title = fieldJson.text("title")
                                description = fieldJson.text("description")
                                placeHolder = fieldJson.text("placeholder")
                                defaultValue = fieldJson.text("default_value")
                                required = fieldJson.optIntBoolean("required")
                                readOnly = fieldJson.optIntBoolean("read_only")
                                minLength = fieldJson.optInt("min_length")
                                maxLength = fieldJson.optInt("max_length")
                                // The bounds stay null when absent, while the lengths above
                                // default to 0.
                                minValue = fieldJson.int("min_value")
                                maxValue = fieldJson.int("max_value")
                                precision = fieldJson.optInt("precision")
                                numberType = fieldJson.text("number_type")
                                suffix = fieldJson.text("suffix")
                                timestamp = fieldJson.optLong("timestamp")
                            }
                            for (optionJson in objects(fieldJson.optJSONArray("options"))) {
                                field.options.add(realm.createObject(FieldOption::class.java).apply {
                                    key = optionJson.text("key"); value = optionJson.text("value")
                                })
                            }
                            section.components.add(field)
                        }
                        form.sections.add(section)
                    }
                })
    }

    // Survey questions

    private fun syncSurveyQuestions(realm: Realm, array: JSONArray) {
        // Survey questions are deleted without clearing sub-objects; the fill only sets flat
        // fields.
        sync(array,
                { realm.where(Stat::class.java).equalTo("id", it.getLong("id")).findFirst() },
                { realm.createObject(Stat::class.java, it.getLong("id")) },
                { it.deleteFromRealm() },
                { question, json ->
                    question.active = json.optIntBoolean("active")
                    question.sort = json.optInt("sort")
                    question.type = json.text("type")
                    question.title = json.text("title")
                    question.body = json.text("body")
                })
    }

    // Shop settings: each list, when sent, replaces the stored one

    private fun saveShippings(realm: Realm, array: JSONArray) {
        // Every stored shipping row is deleted before the list sent is written, so a shipping left
        // out of the reply disappears.
        realm.where(Shipping::class.java).findAll().deleteAllFromRealm()
        for (json in objects(array)) {
            realm.createObject(Shipping::class.java).apply {
                shippingFee = json.optFloat("shipping_fee")
                shippingThreshold = json.optFloat("shipping_threshold")
                optionalFee = json.optFloat("optional_fee")
                optionalThreshold = json.optFloat("optional_threshold")
                paymentRemovalEnabled = json.optIntBoolean("payment_removal_enabled")
                // Shipping rows take their id straight from the entry, 0 when missing.
                id = json.optLong("id")
                active = json.optIntBoolean("active")
                isDeliveryMode = json.optIntBoolean("delivery_mode")
                label = json.text("label")
                isAddressHidden = json.optIntBoolean("address_hidden")
                address = json.optStringNotNull("address")
                instructions = json.optStringNotNull("instructions")
                notesRequired = json.optIntBoolean("notes_required")
                paymentAppEnabled = json.optIntBoolean("payment_app_enabled")
                remark = json.optStringNotNull("remark")
            }
        }
    }

    private fun saveSalesHours(realm: Realm, array: JSONArray) {
        // Sales hours are replaced whole in the same way as shippings.
        realm.where(SalesHours::class.java).findAll().deleteAllFromRealm()
        for (json in objects(array)) {
            realm.createObject(SalesHours::class.java).apply {
                day = json.optInt("day")
                open = json.optIntBoolean("open")
                // The start and end values are nullable. start2 and end2 hold a second range for
                // the same day.
                start = json.int("start")
                end = json.int("end")
                start2 = json.int("start2")
                end2 = json.int("end2")
            }
        }
    }
}
