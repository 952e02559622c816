// Stand-in for the backend's content store (the app's content behind /api/apps, /api/app and /api/update, the Imio
// site of Imio categories and the Hades offers), because the real backend is not reachable from the build machines.
// It serves the demo app of demo-app.json and keeps what a test publishes since, so updates carry only the changes.
package backend

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Locale

/**
 * The content of one app, read from the data file. In the file:
 * - "{base}" in a text is the server's root address (e.g. http://127.0.0.1:4321);
 * - a text "now", "now+3d", "now-2h", "now+1d@18:30" is a date, given as epoch seconds, counted from [startSeconds];
 *   "iso:" before it gives the date as the Imio site writes it (2024-05-02T09:00:00+02:00);
 * - an object with only language keys ({"en": "...", "fr": "..."}) is a translated text;
 * - "defaults" gives, per list, the keys each row of that list has unless it says otherwise.
 * Rows carry no "status": the reply sets create, update or delete from what changed since the client's last update.
 */
class DemoContent(file: File, languagesOverride: List<String>?, private val startSeconds: Long) {

    private class Row(var json: JSONObject, val createdAt: Long, var changedAt: Long)

    private val source = JSONObject(file.readText())
    private val app: JSONObject = source.getJSONObject("app")
    val appId: Long = app.getLong("id")
    val languages: List<String> = languagesOverride ?: strings(app.getJSONArray("languages"))
    private val defaultLanguage: String = app.optString("default_language", languages.first())
    private val defaults: JSONObject = source.optJSONObject("defaults") ?: JSONObject()
    /** The languages a translated text may hold: the file's and the asked ones. */
    private val textLanguages: Set<String> = strings(app.getJSONArray("languages")).toSet() + languages

    /** What the client has before any change: a day before the start, so a first download is never "old". */
    private val baseline = startSeconds - 86_400
    private var appChangedAt = baseline
    private val rows = LinkedHashMap<String, LinkedHashMap<String, Row>>()
    private val deleted = HashMap<String, LinkedHashMap<String, Long>>()

    /** The newest change of the content (app, lists). */
    @Volatile
    var changedAt = baseline
        private set

    init {
        for (list in LISTS) {
            val map = LinkedHashMap<String, Row>()
            val array = source.optJSONArray(list) ?: JSONArray()
            for (i in 0 until array.length()) {
                val json = array.getJSONObject(i)
                map[rowId(list, json)] = Row(json, baseline, baseline)
            }
            rows[list] = map
            deleted[list] = LinkedHashMap()
        }
    }

    // Replies

    /** The entry of this app in /api/apps (AppsSyncTask and SplashActivity read it). */
    @Synchronized
    fun appsEntry(lang: String, base: String): JSONObject {
        val a = resolve(app, lang, base) as JSONObject
        return JSONObject()
                .put("status", "create")
                .put("app_id", appId)
                .put("name", a.optString("name"))
                .put("name_sort", a.optString("name").lowercase())
                .put("keywords", a.optString("keywords"))
                .put("city", a.optString("locality"))
                .put("zipcode", a.optString("zipcode"))
                .put("country", a.optString("country"))
                .put("latitude", a.opt("latitude"))
                .put("longitude", a.opt("longitude"))
                .put("phone", a.optString("phone"))
                .put("active", a.optInt("active"))
                .put("sticky", 0)
                .put("placeholder", 0)
                .put("code", "")
                .put("code_only", 0)
                .put("color", a.optString("background_color"))
                .put("logo", a.optString("logo"))
                .put("image", a.optString("image"))
                .put("image_name", a.optString("image").substringAfterLast('/'))
                .put("languages", JSONArray(languages))
    }

    /**
     * The /api/app reply: everything when since is 0, else what changed after since (epoch seconds), with a
     * "delete" row for each row removed since. Lists the app replaces whole (shippings, sales hours) come whole.
     */
    @Synchronized
    fun appReply(requestedLang: String, since: Long, base: String): JSONObject {
        val lang = if (requestedLang in languages) requestedLang else defaultLanguage
        val reply = JSONObject()
        if (since == 0L || appChangedAt > since) {
            val a = resolve(app, lang, base) as JSONObject
            a.put("languages", JSONArray(languages))
            a.remove("id")
            reply.put("app", a)
        }
        for (list in LISTS) {
            val map = rows.getValue(list)
            val gone = deleted.getValue(list)
            val out = JSONArray()
            if (list in WHOLE_LISTS) {
                if (since == 0L || map.values.any { it.changedAt > since } || gone.values.any { it > since }) {
                    map.values.forEach { out.put(resolve(withDefaults(list, it.json), lang, base) as JSONObject) }
                    reply.put(list, out)
                }
                continue
            }
            for (row in map.values) {
                if (since != 0L && row.changedAt <= since) continue
                val json = resolve(withDefaults(list, row.json), lang, base) as JSONObject
                if (list in MODIFIED && !json.has("modified")) json.put("modified", row.changedAt)
                json.put("status", if (since == 0L || row.createdAt > since) "create" else "update")
                out.put(json)
            }
            if (since != 0L) {
                for ((id, at) in gone) if (at > since) out.put(JSONObject().put(idKey(list), typedId(list, id)).put("status", "delete"))
            }
            if (out.length() > 0 || since == 0L) reply.put(list, out)
        }
        return reply
    }

    // What a test publishes

    /** Adds a row to a list, or replaces the row with the same id; the next update check sees it. */
    @Synchronized
    fun publish(list: String, row: JSONObject, now: Long) {
        val map = rows[list] ?: throw IllegalArgumentException("unknown list $list")
        val id = rowId(list, row)
        val old = map[id]
        map[id] = Row(row, old?.createdAt ?: now, now)
        deleted.getValue(list).remove(id)
        touch(now)
    }

    /** Removes a row; clients that had it get a "delete" row. */
    @Synchronized
    fun unpublish(list: String, id: String, now: Long): Boolean {
        val map = rows[list] ?: throw IllegalArgumentException("unknown list $list")
        if (map.remove(id) == null) return false
        deleted.getValue(list)[id] = now
        touch(now)
        return true
    }

    /** Changes keys of the app object (name, colours, flags...). */
    @Synchronized
    fun publishApp(fields: JSONObject, now: Long) {
        for (key in fields.keys()) app.put(key, fields.get(key))
        appChangedAt = now
        touch(now)
    }

    private fun touch(now: Long) {
        if (now > changedAt) changedAt = now
    }

    // Looked up by the other endpoints

    /** A row as the app gets it (texts in lang, dates and addresses resolved), or null. */
    @Synchronized
    fun row(list: String, id: String, lang: String, base: String): JSONObject? =
            rows[list]?.get(id)?.let { resolve(withDefaults(list, it.json), lang, base) as JSONObject }

    /** The rows of a list as the app gets them. */
    @Synchronized
    fun rows(list: String, lang: String, base: String): List<JSONObject> =
            rows[list]?.values?.map { resolve(withDefaults(list, it.json), lang, base) as JSONObject } ?: emptyList()

    /** Every translation of a text of a row, e.g. to match a name the app sends in its content language. */
    fun translations(value: Any?): Set<String> = when {
        value is JSONObject && isTranslated(value) -> value.keys().asSequence().map { value.getString(it) }.toSet()
        value is String -> setOf(value)
        else -> emptySet()
    }

    /** The raw (unresolved) row, for matching names in every language. */
    @Synchronized
    fun rawRow(list: String, id: String): JSONObject? = rows[list]?.get(id)?.json

    @Synchronized
    fun appValue(key: String, lang: String, base: String): Any? = app.opt(key)?.let { resolve(it, lang, base) }

    /** The offers of a Hades category, as /hades/offers gives them. */
    @Synchronized
    fun hadesOffers(comId: String, categoryId: String, lang: String, base: String): JSONArray {
        if (comId != app.optString("hades_com_id")) return JSONArray()
        val offers = source.optJSONObject("hades_offers")?.optJSONArray(categoryId) ?: return JSONArray()
        return resolve(offers, lang, base) as JSONArray
    }

    // The Imio site: pages by path, each listing its children by path

    private val imioPages: JSONObject = source.optJSONObject("imio") ?: JSONObject()

    /**
     * The page at path, in the shape ImioManager reads: its own keys, "@id" (its address), "UID", and its
     * children as items {"@id", "@type", "title", "description"}, at most bSize of them. Null for an unknown page.
     */
    @Synchronized
    fun imioPage(path: String, bSize: Int, base: String): JSONObject? {
        val page = imioPages.optJSONObject(path) ?: return null
        val json = resolve(page, defaultLanguage, base) as JSONObject
        json.put("@id", "$base/imio/$path")
        json.put("UID", json.optString("UID").ifEmpty { uid(path) })
        val children = json.optJSONArray("items")
        if (children != null) json.put("items", imioItems(strings(children), bSize, base))
        json.put("items_total", children?.length() ?: 0)
        return json
    }

    /** The file an Image page stands for (its "file" in files/), for @@images/image/<scale>. */
    @Synchronized
    fun imioImageFile(path: String): String? = imioPages.optJSONObject(path)?.optString("file")?.takeIf { it.isNotEmpty() }

    /** @search: the pages whose taxonomy values contain every asked value. */
    @Synchronized
    fun imioSearch(filters: Map<String, String>, bSize: Int, base: String): JSONObject {
        val found = imioPages.keys().asSequence().filter { path ->
            val page = imioPages.getJSONObject(path)
            filters.isNotEmpty() && filters.all { (key, value) ->
                val values = page.optJSONArray(key)?.let { strings(it) } ?: listOfNotNull(page.optString(key).takeIf { it.isNotEmpty() })
                value in values
            }
        }.toList()
        return JSONObject().put("@id", "$base/@search").put("items", imioItems(found, bSize, base)).put("items_total", found.size)
    }

    private fun imioItems(paths: List<String>, bSize: Int, base: String): JSONArray {
        val items = JSONArray()
        for (child in paths.take(bSize)) {
            val page = imioPages.optJSONObject(child) ?: continue
            items.put(JSONObject()
                    .put("@id", "$base/imio/$child")
                    .put("@type", page.optString("@type"))
                    .put("title", resolve(page.opt("title") ?: "", defaultLanguage, base))
                    .put("description", resolve(page.opt("description") ?: "", defaultLanguage, base)))
        }
        return items
    }

    // Resolving the file's conventions

    /** The row with the list's defaults for the keys it lacks (a new object; the row is left as it is). */
    private fun withDefaults(list: String, row: JSONObject): JSONObject {
        val d = defaults.optJSONObject(list) ?: return row
        val out = JSONObject()
        for (key in row.keys()) out.put(key, row.get(key))
        for (key in d.keys()) if (!row.has(key)) out.put(key, d.get(key))
        return out
    }

    private fun isTranslated(json: JSONObject): Boolean =
            json.length() > 0 && json.keys().asSequence().all { it in textLanguages } &&
                    json.keys().asSequence().all { json.opt(it) is String }

    private fun resolve(value: Any, lang: String, base: String): Any = when (value) {
        is JSONObject ->
            if (isTranslated(value)) value.optString(lang).ifEmpty { value.optString(defaultLanguage) }.let { resolve(it, lang, base) }
            else JSONObject().also { out -> for (key in value.keys()) out.put(key, resolve(value.get(key), lang, base)) }
        is JSONArray -> JSONArray().also { out -> for (i in 0 until value.length()) out.put(resolve(value.get(i), lang, base)) }
        is String -> relativeDate(value)
                ?: value.takeIf { it.startsWith("iso:") }?.let { relativeDate(it.removePrefix("iso:")) }?.let { isoDate(it) }
                ?: value.replace("{base}", base)
        else -> value
    }

    /** "now", "now+3d", "now-2h", "now+30m", "now+1d@18:30" → epoch seconds; anything else → null. */
    private fun relativeDate(text: String): Long? {
        val match = RELATIVE_DATE.matchEntire(text) ?: return null
        val calendar = Calendar.getInstance().apply { timeInMillis = startSeconds * 1000 }
        val (sign, amount, unit, hour, minute) = match.destructured
        if (amount.isNotEmpty()) {
            val n = amount.toInt() * if (sign == "-") -1 else 1
            calendar.add(when (unit) { "d" -> Calendar.DAY_OF_MONTH; "h" -> Calendar.HOUR_OF_DAY; else -> Calendar.MINUTE }, n)
        }
        if (hour.isNotEmpty()) {
            calendar.set(Calendar.HOUR_OF_DAY, hour.toInt())
            calendar.set(Calendar.MINUTE, minute.toInt())
            calendar.set(Calendar.SECOND, 0)
        }
        return calendar.timeInMillis / 1000
    }

    /** Epoch seconds as the Imio site writes dates: 2024-05-02T09:00:00+02:00. */
    private fun isoDate(seconds: Long): String =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx", Locale.US).format(Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()))

    private fun uid(path: String): String =
            MessageDigest.getInstance("MD5").digest(path.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun rowId(list: String, json: JSONObject): String = json.get(idKey(list)).toString()

    private fun idKey(list: String) = if (list == "sales_hours") "day" else "id"

    /** Ids go back as the list uses them: strings for categories, sheets, messages; numbers elsewhere. */
    private fun typedId(list: String, id: String): Any = if (list in STRING_IDS) id else (id.toLongOrNull() ?: id)

    companion object {
        /** The lists of /api/app, in the order the app stores them. */
        val LISTS = listOf("taxonomies", "categories", "sheets", "messages", "ads", "geofences", "forms",
                "survey_questions", "shippings", "sales_hours")
        private val WHOLE_LISTS = setOf("shippings", "sales_hours")
        private val STRING_IDS = setOf("categories", "sheets", "messages")
        /** Lists whose rows say when they last changed ("modified"): when the row doesn't, the time it was published. */
        private val MODIFIED = setOf("categories", "sheets")
        private val RELATIVE_DATE = Regex("now(?:([+-])(\\d+)([dhm]))?(?:@(\\d{1,2}):(\\d{2}))?")

        fun strings(array: JSONArray): List<String> = (0 until array.length()).map { array.getString(it) }
    }
}
