/*
 * Fetches a content page as JSON over HTTP, follows redirect pages and turns the result into
 * either sub-categories or sheets that are stored for a tapped category. onCategoryImioClick
 * drives the flow: it calls getImioJsonWithoutRedirect, which uses getImioJSON and buildRequest,
 * then maps the page's layout to a LayoutType. A directory layout turns child items into
 * CategoryImio rows. View, cards and document layouts fan out one createSheetImio call per item,
 * and each call fetches its own JSON page. Results go into the dao repositories, then the realm is
 * refreshed before the category target is opened.
 */
package com.mirivia.app720.app.features.imio

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.OnClickManager
import com.mirivia.app720.helper.CalendarUtils
import com.mirivia.app720.helper.isSameDay
import com.mirivia.app720.util2.isMobileOrWifiAvailable
import com.mirivia.app720.util2.optStringNotNull as optNonEmptyString
import com.mirivia.app720.util2.optUrl
import com.mirivia.theswanhotelcollection.R
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.coroutines.awaitResponseResult
import com.github.kittinunf.fuel.core.deserializers.StringDeserializer
import com.github.kittinunf.result.Result
import app.json.JsonObjectUtils
import app.content.model.Category
import app.content.model.DataSource
import app.json.CategoryImio
import app.json.sheets.ImioAddress
import app.json.sheets.ImioLink as ImioEmail
import app.json.sheets.ImioImage
import app.json.sheets.ImioLink
import app.json.sheets.ImioPeriod
import app.json.sheets.ImioLink as ImioPhone
import app.json.sheets.ImioSheet
import app.json.sheets.ImioType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber
import java.net.URI
import java.net.URL
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ImioManager {

    /**
     * Prepended to every generated id: sheets get prefix + category id + UID, and sub-categories
     * get prefix + category id + item URL.
     */
    private val prefix = "imio_"
    private val tag = "ImioManager"

    /**
     * Matched by layoutName against the page's "layout" field. The category decides the branch in
     * onCategoryImioClick: directoryType imports child categories, while viewType, cardsType and
     * documentType build sheets.
     */
    enum class LayoutType(val layoutName: String, val category: String) {
        document("document_view", Category.documentType()),

        //----------------------------------------------

        detailcard("detailcard", Category.documentType()),

        //----------------------------------------------
        listingCards("listingcards", Category.cardsType()),
        listingView("listing_view", Category.viewType()),

        summary("summary_view", Category.viewType()),
        facetednavigation_view("facetednavigation_view", Category.viewType()),

        //----------------------------------------------

        directory("directory", Category.directoryType()),
        redirect("link_redirect_view", Category.directoryType()),
        navigation("cpskin_navigation_view", Category.directoryType()),

        //----------------------------------------------

        folderview("folderview", Category.viewType())

    }

    /**
     * Created once per click and passed to every concurrent createSheetImio call. The first format
     * parses ISO timestamps and the second formats times of day as HH:mm.
     */
    private class DateFormats(val simpleDateFormatDate1: SimpleDateFormat,
                              val simpleDateFormatHour: SimpleDateFormat)

    /**
     * A string with no '+' gets "+00:00" appended so the XXX offset pattern can match and the
     * value is read as UTC. A string that still fails to parse is logged and gives null, so
     * callers treat it as absent.
     */
    private fun parseDate(stringDate: String, dateFormats: DateFormats): Date? {
        val date = if (!stringDate.contains("+"))
            "$stringDate+00:00"
        else stringDate
        return try {
            dateFormats.simpleDateFormatDate1.parse(date)
        } catch (e: Exception) {
            Timber.tag(tag).e("ParseException : ${e.message}")
            null
        }
    }

    private fun buildRequest(url: String): Request {
        // Rebuilt from protocol, authority (host and port), path and query only, so any fragment in
        // url is dropped. A malformed url throws MalformedURLException.
        val urlChecked = URL(url)
        // Fuel appends these params to the GET query, so b_size=9999 is added after any query
        // already in the url.
        val params = mutableListOf<Pair<String, String>>()
        params.add(Pair("b_size", "9999"))
        // Connect timeout is 5000 ms and read timeout is 3000 ms, and a request that exceeds them
        // arrives as a Result.Failure in getImioJSON.
        val r = Fuel.get(
            urlChecked.protocol + "://" + urlChecked.authority + urlChecked.path
                    + if (urlChecked.query != null) "?${urlChecked.query}" else "",
            params
        ).timeout(5000).timeoutRead(3000)
        return r.header("Accept" to "application/json")
    }

    private fun parseCoordinates(coordinates: String): Pair<Double?, Double?>? {

        if (coordinates.isBlank()) {
            return null
        }

        // The prefix check is case-sensitive, so "point (1 2)" gives null.
        if (!coordinates.startsWith("POINT")) return null

        // The text between the first '(' and the last ')' is kept. With no '(' it is empty and the
        // takeIf turns it into null. With no ')' substringBeforeLast also gives "", which the
        // blank check below rejects.
        val pointData = coordinates
            .substringAfter("(", "")
            .takeIf { it.isNotEmpty() }
            ?.substringBeforeLast(")", "")

        if (pointData?.isBlank() != false)
            return null

        // The text is split on single spaces only, so "POINT (1  2)" or "POINT( 1 2)" gives three
        // parts and returns null.
        val points = pointData.split(" ")
        if (points.size != 2)
            return null

        return Pair(
            try { points[0].trim().toDouble() } catch (e: Exception) { null },
            try { points[1].trim().toDouble() } catch (e: Exception) { null }
        )
    }

    private suspend fun createSheetImio(context: Context, sheet: JSONObject, position: Int, dateFormats: DateFormats, categoryId: String): ImioSheet? {
        try {

            val url = sheet.optString("@id")
            if(url.isEmpty())
                return null
            // A redirect chain is followed first, so the fields below come from the final page.
            val sheetJson = (getImioJsonWithoutRedirect(url) ?: return null).second
            val layout = sheetJson.optString("layout")
            val isGallery = layout == "galleryview"

            // An unknown @type gives null. A folder is kept only on a "galleryview" layout, and a
            // collection is never kept.
            val type = ImioType.fromValue(sheetJson.optString("@type"))
                ?.takeIf { (isGallery || it != ImioType.folder) && it != ImioType.collection }
                ?: return null


            // The body comes from text.data, or from content.data when that is blank, or is ""
            // when both are blank.
            var description = sheetJson.optJSONObject("text")?.optString("data")
                ?.takeIf { it.isNotBlank() } ?: sheetJson.optJSONObject("content")?.optString("data")
                ?.takeIf { it.isNotBlank() } ?: ""

            // A subtitle is put at the front as an <h2> before the body text.
            val subtitle = sheetJson.optNonEmptyString("subtitle")
            if(subtitle != null)
                description = "<h2>$subtitle</h2>" + description

            // "schedule" holds a JSON document inside a string, and it is parsed a second time
            // here.
            val scheduleText = sheetJson.optString("schedule")
            if (scheduleText.isNotEmpty()) {
                try {
                    val scheduleJson = JSONObject(scheduleText)
                    // DateFormatSymbols.weekdays is indexed by Calendar day constants, with 1 for
                    // Sunday and 2 for Monday, so the array lists the days Monday first using
                    // names from the default locale.
                    val daysOfWeek = DateFormatSymbols().weekdays
                    val orderedDays = arrayOf(
                        "monday" to daysOfWeek[2],
                        "tuesday" to daysOfWeek[3],
                        "wednesday" to daysOfWeek[4],
                        "thursday" to daysOfWeek[5],
                        "friday" to daysOfWeek[6],
                        "saturday" to daysOfWeek[7],
                        "sunday" to daysOfWeek[1]
                    )
                    var scheduleHtml = ""

                    // Days that are missing from the JSON are skipped, as are days with no
                    // comment, no morning start and no afternoon start.
                    for ((key, dayName) in orderedDays) {
                        val dayObj = scheduleJson.optJSONObject(key) ?: continue

                        val comment = dayObj.optString("comment").trim()
                        val morningStart = dayObj.optString("morningstart").trim()
                        val morningEnd = dayObj.optString("morningend").trim()
                        val afternoonStart = dayObj.optString("afternoonstart").trim()
                        val afternoonEnd = dayObj.optString("afternoonend").trim()

                        if (comment.isEmpty() && morningStart.isEmpty() && afternoonStart.isEmpty())
                            continue

                        // Example: morning 09:00–12:00 and afternoon 13:00–17:00 give
                        // "09:00-12:00, 13:00-17:00". When the day has a comment, it is appended
                        // after another ", ".
                        val slots = buildString {
                            if (morningStart.isNotEmpty()) {
                                when {
                                    morningEnd.isNotEmpty() -> append("$morningStart-$morningEnd")
                                    // A morning start with no morning end and no afternoon start
                                    // is paired with the afternoon end. Example: morningstart
                                    // 09:00 and afternoonend 17:00 give "09:00-17:00".
                                    afternoonEnd.isNotEmpty() && afternoonStart.isEmpty() -> append("$morningStart-$afternoonEnd")
                                }
                            }
                            if (afternoonStart.isNotEmpty() && afternoonEnd.isNotEmpty()) {
                                if (isNotEmpty()) append(", ")
                                append("$afternoonStart-$afternoonEnd")
                            }
                            if (comment.isNotEmpty()) {
                                if (isNotEmpty()) append(", ")
                                append(comment)
                            }
                        }

                        if (slots.isNotEmpty()) {
                            scheduleHtml += "<li>$dayName: $slots</li>"
                        }
                    }

                    // The heading and list are added only when at least one day produced slots.
                    if (scheduleHtml.isNotEmpty()) {
                        description += "<p><b>Horaires</b></p>"
                        description += "<ul>$scheduleHtml</ul>"
                    }
                } catch (e: Exception) {
                    // L'affichage des horaires est considéré comme non-bloquant
                }
            }

            // The creation time, or the current time when "created" is missing or unparseable,
            // becomes the sheet's modification date.
            val createdDate = sheetJson.optNonEmptyString("created")
                ?.let {
                    parseDate(
                        it,
                        dateFormats
                    )
                }
            val modificationDate = createdDate
                ?: Date()

            val name = sheetJson.optString("title")
            val id = sheetJson.optString("UID")

            // A missing title or UID rejects the sheet after the description has been built, so no
            // images or schedule are built for it.
            if (name.isEmpty() || id.isEmpty()) {
                return null
            }

            // Child items of @type "Image" become images. Their thumb and preview URLs are formed
            // by adding "/@@images/image/thumb" or "/@@images/image/preview" to the item's @id,
            // and order follows insertion.
            val images = mutableListOf<ImioImage>()
            val items = sheetJson.optJSONArray("items")
            if (items != null) {
                for (i in 0 until items.length()) {
                    val item = items.optJSONObject(i)
                    if (item?.optString("@type") == "Image") {
                        val url = item.optString("@id")
                        val caption = item.optString("description").takeIf { it.isNotBlank() }
                        if (url.isNotBlank()) {
                            images.add(
                                ImioImage(
                                    fromNet = true,
                                    filename = "",
                                    collection = "$url/@@images/image/thumb",
                                    banner = "$url/@@images/image/preview",
                                    download = url,
                                    order = images.size,
                                    description = caption
                                )
                            )
                        }
                    }
                }
            }

            // The sheet's own "image" field, or failing that its "logo" field, is used only when
            // no child Image item was found. It needs a "scales" object, a filename, and a
            // collection or banner download URL.
            if (images.isEmpty()) {
                val image = sheetJson.optJSONObject("image") ?: sheetJson.optJSONObject("logo")

                val scale = image?.optJSONObject("scales")

                if (image != null && scale != null) {
                    val filename = image.optString("filename")
                    val collection = scale.optJSONObject("collection")?.optString("download") ?: ""
                    val banner = scale.optJSONObject("banner")?.optString("download") ?: ""
                    val download = image.optString("download") ?: ""

                    if (filename.isNotEmpty() && (collection.isNotEmpty() || banner.isNotEmpty())) {
                        images.add(
                            ImioImage(
                                true,
                                filename,
                                collection,
                                banner,
                                download,
                                images.size,
                                null
                            )
                        )
                    }
                }
            }

            // Builds at most one period from "start" and "end".
            val schedule = mutableListOf<ImioPeriod>()
            val startDate = sheetJson.optNonEmptyString("start")
                ?.let { parseDate(it, dateFormats) }
            val endDate = sheetJson.optNonEmptyString("end")
                ?.let { parseDate(it, dateFormats) }

            if (startDate != null) {
                // A span over different days is stored as a plain date range with no hours.
                if (endDate != null && !startDate.isSameDay(endDate)) {
                    schedule.add(ImioPeriod(startDate, endDate, null, null))
                } else {
                    val startDateHour = dateFormats.simpleDateFormatHour.format(startDate)
                    val endDateHour = endDate?.let { dateFormats.simpleDateFormatHour.format(it) }
                    // Times count as "same hour" when both are equal, when start is 00:00 and end
                    // is 00:00, 23:55 or 23:59, or when there is no end at all. Example: 10:00 to
                    // 12:00 on one day keeps its hours, and 00:00 to 23:59 is treated as all day.
                    val hasSameHour = if (endDateHour != null) {
                        (startDateHour == "00:00" && (endDateHour == "00:00" || endDateHour == "23:55" || endDateHour == "23:59")) ||
                                startDateHour == endDateHour
                    } else {
                        true
                    }

                    // A timed event on one day keeps its HH:mm strings. Without an end, the period
                    // runs to the end of the start day and endDateHour stays null.
                    if (!hasSameHour) {
                        val recFinalDate = endDate ?: CalendarUtils.toCalendar(startDate).apply {
                            CalendarUtils.setEndOfDay(this)
                        }.time
                        schedule.add(
                            ImioPeriod(
                                startDate,
                                recFinalDate,
                                startDateHour,
                                endDateHour
                            )
                        )
                    } else {
                        // An all-day event runs from the start of the day to the given end, or to
                        // the end of the same day when there is no end.
                        val recStartDate = CalendarUtils.toCalendar(startDate).apply {
                            CalendarUtils.setStartOfDay(this)
                        }.time
                        val recFinalDate = endDate ?: CalendarUtils.toCalendar(startDate).apply {
                            CalendarUtils.setEndOfDay(this)
                        }.time
                        schedule.add(ImioPeriod(recStartDate, recFinalDate, null, null))
                    }
                }
            }

            // The third argument of each link, email and phone is its index in its own list, so
            // the order of insertion below sets the display order.
            val links = mutableListOf<ImioLink>()
            val emails = mutableListOf<ImioEmail>()
            val phones = mutableListOf<ImioPhone>()
            val addresses = mutableListOf<ImioAddress>()

            // The website link comes first, so for events and news items the link to the original
            // article is second.
            sheetJson.optUrl("website")?.let {
                links.add(ImioLink("", it, links.size))
            }

            // Events and news items also link back to their source page under the original_article
            // label.
            if (type.value == ImioType.event.value || type.value == ImioType.newsItem.value) {
                sheetJson.optNonEmptyString("@id")?.let {
                    links.add(ImioLink(context.getString(R.string.original_article), it, links.size))
                }
            }

            sheetJson.optNonEmptyString("email")?.let {
                emails.add(ImioEmail("", it, emails.size))
            }

            // A value with '-' is split into several numbers. Example: "A - B" gives "A" and "B"
            // once trimmed.
            sheetJson.optNonEmptyString("phone")?.takeIf { it.isNotEmpty() }?.let {
                if (it.contains("-")) {
                    it.split("-").forEach { s ->
                        phones.add(ImioPhone("", s.trim(), phones.size))
                    }
                } else {
                    // With no '-', an array under "phone" supplies the numbers and skips empty or
                    // non-string entries. Without such an array, the value itself is one number.
                    val array = sheetJson.optJSONArray("phone")
                    if (array != null) {
                        for (index in 0 until array.length()) {
                            val phone = array.opt(index) as? String
                            if (!phone.isNullOrEmpty()) {
                                phones.add(ImioPhone("", phone.trim(), phones.size))
                            }
                        }
                    } else {
                        phones.add(ImioPhone("", it.trim(), phones.size))
                    }
                }
            }

            // "mobile_phone" numbers are added after all "phone" numbers and are split on '-' the
            // same way.
            sheetJson.optNonEmptyString("mobile_phone")?.let {
                if (it.contains("-")) {
                    it.split("-").forEach { s ->
                        phones.add(ImioPhone("", s.trim(), phones.size))
                    }
                } else {
                    phones.add(ImioPhone("", it.trim(), phones.size))
                }
            }

            // A structured address is built only when "address" is empty and "street" is present.
            // The country is fixed to "be".
            if (sheetJson.optNonEmptyString("address") == null) {
                sheetJson.optNonEmptyString("street")?.let {
                    val coordinates = sheetJson.optString("coordinates")
                    val globalCoordinate = parseCoordinates(coordinates)
                    // The second coordinate is passed before the first, so "POINT (x y)" is passed
                    // as y then x.
                    addresses.add(
                        ImioAddress(
                            "",
                            sheetJson.optString("city"),
                            "be",
                            globalCoordinate?.second,
                            globalCoordinate?.first,
                            it,
                            "",
                            "",
                            sheetJson.optString("zip_code"),
                            addresses.size
                        )
                    )
                }
            }

            // Lists are copied with toList so the sheet does not hold the mutable builders.
            return ImioSheet(
                prefix + categoryId + id,
                name,
                position,
                isGallery,
                description,
                modificationDate,
                images,
                schedule,
                links.toList(),
                emails.toList(),
                phones.toList(),
                addresses.toList(),
                type
            )
        } catch (e: Exception) {
            // Exceptions are logged and turned into a null sheet so one bad entry cannot abort the
            // whole awaitAll.
            Timber.tag(tag).e(e)
        }
        return null
    }

    /**
     * Returns the URL that was actually requested together with the parsed body. Any failure gives
     * null: a malformed URL, a failed request, or a body that is not a JSON object.
     */
    private suspend fun getImioJSON(url: String): Pair<String, JSONObject>? {
        var processedUrl = url
        val arURl = url.split("#")
        // Only a URL with exactly one '#' whose fragment contains "=faceted-preview-contacts" is
        // rewritten into a search query on the same scheme and host. URI.host drops any port.
        if (arURl.size == 2 && arURl[1].contains("=faceted-preview-contacts")) {
            val uri = URI(url)
            val domain = uri.scheme + "://" + uri.host

            processedUrl = "$domain/@search?"
            // Uniquement thematique et type d'activité
            val filter = arURl[1].replace("c5=", "taxonomy_thematiques=")
                .replace("c7=", "taxonomy_typesdactivites=")
            // Example: "#c5=a&c7=b&x=1" gives
            // ".../@search?taxonomy_thematiques=a&taxonomy_typesdactivites=b". The trailing '&' is
            // dropped only when a filter was added, so with none the URL ends in "@search?".
            var withFilter = false
            filter.split("&").forEach {
                if (it.startsWith("taxonomy_thematiques=") || it.startsWith("taxonomy_typesdactivites=")) {
                    processedUrl += "$it&"
                    withFilter = true
                }
            }
            if (withFilter) processedUrl = processedUrl.dropLast(1)
        }

        // A malformed URL, such as an empty one, gives null like a failed request.
        val request = runCatching { buildRequest(processedUrl) }.getOrElse { return null }
        // The blocking request runs on the IO dispatcher, so callers on the main dispatcher are
        // not blocked.
        val (_, _, content) = withContext(Dispatchers.IO) {
            request.awaitResponseResult(StringDeserializer(Charsets.UTF_8))
        }

        // A failure result is dropped without logging, while a JSON parse error is logged with the
        // URL.
        return when (content) {
            is Result.Success -> {
                try {
                    processedUrl to JSONObject(content.value)
                } catch (exception: Exception) {
                    val errorMessage =
                        (if (exception.localizedMessage == null) "Une erreur s'est produite"
                        else exception.localizedMessage) + " ($processedUrl)"
                    Timber.tag(tag).e(errorMessage)
                    null
                }
            }
            is Result.Failure -> {
                null
            }
        }
    }

    /**
     * Example: A redirects to B and B redirects to A. The call for A moves on to B with seen {A},
     * and B's remoteUrl A is in {A, B}, so the result is null.
     */
    private suspend fun getImioJsonWithoutRedirect(url: String, seen: Set<String> = emptySet()): Pair<String, JSONObject>? {
        val imio = getImioJSON(url) ?: return null

        val layout = imio.second.optString("layout")
        // Redirect pages are followed through remoteUrl until a non-redirect page is reached. The
        // returned URL is that of the last page.
        // A redirect back to a page already seen gives null.
        if (layout == LayoutType.redirect.layoutName) {
            val remoteUrl = imio.second.optString("remoteUrl")
            return if (remoteUrl in seen + url) null else getImioJsonWithoutRedirect(remoteUrl, seen + url)
        }

        return imio
    }

    /**
     * Entry point for a tap on a category. It shows a blocking progress dialog, fetches and
     * classifies the page, replaces stored data and then opens the category. Every early exit
     * shows a message dialog and dismisses the progress dialog, except the closed-realm check.
     */
    fun onCategoryImioClick(activity: AppActivity, category: Category) {

        // Without mobile or Wi-Fi no request is attempted, and only an alert is shown.
        if (!activity.isMobileOrWifiAvailable) {
            MaterialDialog.Builder(activity)
                .title(R.string.no_wifi_no_mobile_title)
                .content(R.string.no_wifi_no_mobile_content)
                .positiveText(android.R.string.ok)
                .cancelable(false)
                .show()
            return
        }

        // The root id is read once before launching, so all imports in this run use the same root.
        val currentRoot = activity.getAppPreferences().localId
        // The coroutine runs on the main dispatcher, so the async blocks below start on the main
        // thread too. Only the HTTP calls move to IO.
        CoroutineScope(Dispatchers.Main).launch {

            val dialog = MaterialDialog.Builder(activity)
                .title(activity.getString(R.string.loading_of_x, category.title))
                .content(R.string.pleas_wait)
                .progress(true, 100)
                .cancelable(false)
                .show()

            // baseUrl is the last URL requested after redirects, and it may be a rewritten search
            // URL.
            val imio = getImioJsonWithoutRedirect(category.url)
            if (imio == null) {
                MaterialDialog.Builder(activity)
                    .content("Impossible de récupérer les informations IMIO pour le moment.")
                    .positiveText(android.R.string.ok)
                    .show()
                dialog.dismiss()
                return@launch
            }
            val baseUrl = imio.first
            val mainResult = imio.second

            // An unknown layout on a search URL falls back to listingView. Any other unknown
            // layout is rejected.
            val layoutType: LayoutType? =
                LayoutType.values().firstOrNull { it.layoutName == mainResult.optString("layout") }
                    ?: if(baseUrl.contains("/@search")) LayoutType.listingView else null

            if (layoutType == null) {
                Timber.tag(tag).d("layout not supported: ${mainResult.optString("layout")}")
                MaterialDialog.Builder(activity)
                    .content("Ce type de contenu n'est pas encore supporté.")
                    .positiveText(android.R.string.ok)
                    .show()
                dialog.dismiss()
                return@launch
            }

            // Categories of the IMIO source have their stored children cleared before either
            // branch, so stale children are gone even if the import below exits early.
            if (category.source == DataSource.SOURCE_IMIO) {
                val r = async {
                    activity.dao.categoryRepository
                        .clearCategoriesForRoot(category.id)
                }
                r.await()
            }

            // Directory pages import their children as categories instead of sheets.
            if (layoutType.category == Category.directoryType()) {
                val items = JsonObjectUtils.toJsonObjectList(
                    mainResult.optJSONArray("items"),
                    false)

                // Parse Results
                val categories = arrayListOf<CategoryImio>()
                var position = 0

                // Only items whose type maps to the directory category are kept. position counts
                // kept items only, so the numbers stay contiguous.
                items?.forEach {
                    val sAt = ImioType.fromValue(it.optString("@type"))
                    if (sAt?.category == Category.directoryType()) {
                        val title = it.optString("title")
                        val urlCategory = it.optString("@id")

                        if (title.isNotEmpty() && urlCategory.isNotEmpty()) {
                            categories += CategoryImio(
                                id = prefix + category.id + urlCategory,
                                title = title,
                                url = urlCategory,
                                position = position
                            )
                            position++
                        }
                    }

                }

                if (categories.isEmpty()) {
                    MaterialDialog.Builder(activity)
                        .content("Aucun contenu dans cette catégorie")
                        .positiveText(android.R.string.ok)
                        .show()
                    dialog.dismiss()
                    return@launch
                }

                // After the import the realm is refreshed so openCategoryTarget sees the new rows.
                val r = async {
                    activity.dao.categoryRepository
                        .importCategories(currentRoot, categories, category.id)
                }
                r.await()
                activity.dao.realm.refresh()
                OnClickManager.instance.openCategoryTarget(activity, category)
                dialog.dismiss()
                return@launch
            }

            // Only view, cards and document categories can be turned into sheets.
            if (layoutType.category != Category.viewType()
                && layoutType.category != Category.cardsType()
                && layoutType.category != Category.documentType()
            ) {
                MaterialDialog.Builder(activity)
                    .content("Ce type de contenu n'est pas encore supporté.")
                    .positiveText(android.R.string.ok)
                    .show()
                dialog.dismiss()
                return@launch
            }

            // Page has only one sheet. We consider it like we have found a sheet instead of a list
            val items = if (layoutType.category == Category.documentType()) {
                // A document page is itself the only sheet, so createSheetImio refetches the page
                // from its own @id.
                listOf(mainResult)
            }else
                JsonObjectUtils.toJsonObjectList(
                    mainResult.optJSONArray("items"),
                    false)

            // The first pattern uses Locale.US so digits and the offset parse the same whatever
            // the device locale, and times of day are formatted in the default locale.
            val dateFormats = DateFormats(
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US),
                SimpleDateFormat("HH:mm", Locale.getDefault())
            )

            // Parse Results
            var position = 0
            val deferredSheets = arrayListOf<Deferred<ImioSheet?>>()
            // Each item is fetched and parsed concurrently. sheetPosition is captured before
            // position is incremented, so each async block keeps its own index.
            items?.forEach { sheet ->
                val sheetPosition = position
                val sheetDeferred =
                    async { createSheetImio(activity, sheet, sheetPosition, dateFormats, category.id) }
                deferredSheets.add(sheetDeferred)
                position++
            }

            // awaitAll keeps the input order. Failed sheets are removed afterwards, so positions
            // can have gaps: with three items and the middle one failing, the positions are 0 and
            // 2.
            val sheets = awaitAll(*deferredSheets.toTypedArray()).filterNotNull()

            if (sheets.isEmpty()) {
                MaterialDialog.Builder(activity)
                    .content("Aucun contenu dans cette catégorie")
                    .positiveText(android.R.string.ok)
                    .show()
                dialog.dismiss()
                return@launch
            }

            // When the realm has been closed during the fetch, the coroutine stops without syncing
            // or opening the category.
            if (activity.dao.realm.isClosed) {
                return@launch
            }

            // Sheets are handed over together with the layout's category, and the realm is
            // refreshed after the sync finishes and before navigation.
            val s = async {
                activity.dao.sheetRepository
                    .syncSheetsFromImio(
                        currentRoot, sheets, category.id,
                        layoutType.category
                    )
            }
            s.await()
            activity.dao.realm.refresh()
            OnClickManager.instance.openCategoryTarget(activity, category)
            dialog.dismiss()
        }
    }
}
