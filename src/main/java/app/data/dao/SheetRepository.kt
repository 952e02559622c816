/*
 * Builds Realm queries over ContentItem sheets and runs the write transactions that change them.
 * Query methods chain the private RealmQuery extensions at the bottom (active, date windows,
 * category, code, search, sort) and return the unexecuted query, so callers choose findFirst or
 * findAll. Game-state setters run one of the small Sheet*Updater transactions and then re-read the
 * sheet through findPlayableSheet. The two sync methods rewrite sheets from Hades or Imio payloads
 * inside one transaction each, then re-link favorites of sheet type to the rewritten rows.
 */
package app.data.dao

import app.download.groupsAllowed
import app.download.groupsAllowed as restrictToAllowedGroups
import androidx.core.text.HtmlCompat
import app.content.model.Address
import app.content.model.BusinessProfile
import app.content.model.Category
import app.content.model.ContentItem
import app.content.model.DataSource
import app.content.model.Favorite
import app.content.model.FileItem
import app.content.model.Mail
import app.content.model.Phone
import app.content.model.SheetImage
import app.content.model.SheetOccurrence
import app.content.model.SheetRelation
import app.content.model.SheetTag
import app.download.deleteAllSubObjectsOrClearReferencesFromRealm
import app.json.sheets.HadesSheet
import app.json.sheets.ImioSheet
import app.json.sheets.ImioType
import com.mirivia.app720.util2.stripAccents
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.Sort
import java.io.File
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Holds no state but dao; public queries start from dao.realm, while transaction bodies query the
 * Realm passed to execute.
 */
class SheetRepository(val dao: AppDao) {

    /**
     * Agenda list: active, dated sheets not hidden from the agenda, sorted by date ascending,
     * keeping those whose dateEnd is after the moment the query is built, then restricted with
     * restrictToAllowedGroups. A maxCount of 0 or less leaves the result unlimited, while 5 caps
     * it at 5 rows.
     */
    fun queryActiveForDate(maxCount: Long): RealmQuery<ContentItem> {
        return querySheet(dao.realm)
            .active()
            .dateAvailable()
            .filterPast()
            .restrictToAllowedGroups().apply {
                if (maxCount > 0) limit(maxCount)
            }
    }

    /**
     * Matches every sheet with focus set, with no active or group filter and no ordering.
     */
    fun queryFocused(): RealmQuery<ContentItem> {
        return querySheet(dao.realm).focused()
    }

    /**
     * Focused sheets that are also active and pass restrictToAllowedGroups, ordered by focusSort
     * ascending.
     */
    fun queryFocusedSorted(): RealmQuery<ContentItem> {
        return querySheet(dao.realm)
            .focused()
            .active()
            .restrictToAllowedGroups()
            .sortByFocus()
    }

    /**
     * Builds the list query for one category by adding filters conditionally: hideHidden drops
     * hidden sheets, isPast keeps undated sheets or those ending after now, and hasCode keeps
     * sheets with an empty code or the category's code. fe null skips the fe filter and sorts as
     * if fe were false; withSort false returns the query unordered.
     */
    fun queryByCategory(category: Category, fe: Boolean?, withSort: Boolean, hideHidden: Boolean): RealmQuery<ContentItem> {
        return dao.realm.where(ContentItem::class.java)
            .active()
            .apply {
                if (hideHidden) notHidden()
            }
            .categoryFilter(category.id)
            .apply {
                if (category.isPast == true) filterPast()
            }
            .apply {
                if (category.hasCode == true) withCodeOrEmpty(category.code)
            }
            .apply {
                // The date window and the fe filter apply only to the two date sort types; title
                // and created sorts ignore startDate, endDate and fe.
                if (category.sortType == Category.dateAscSort || category.sortType == Category.dateDescSort) {
                    val startDate = category.startDate
                    val endDate = category.endDate
                    // The window is added only when both bounds are set; with either one null no
                    // range filter is applied.
                    if (startDate != null && endDate != null) dateRange(startDate, endDate)

                    if (fe != null) {
                        // fe false keeps past sheets (filterUpcoming drops the upcoming ones). fe true
                        // keeps upcoming ones, skipped when isPast already added the same filter.
                        if (!fe) filterUpcoming()
                        else {
                            if (!category.isPast) filterPast()
                        }
                    }
                }
            }
            .restrictToAllowedGroups()
            .apply {
                // fe also picks the date direction: for dateAscSort, fe true sorts dates ascending
                // and fe false or null sorts them descending; dateDescSort gives the reverse.
                if (withSort) applySort(category.sortType, fe ?: false)
            }
    }

    /**
     * Matches sheets of a category whose code equals code exactly, with no active, hidden or group
     * filter.
     */
    fun queryByCategoryAndCode(categoryId: String, code: String): RealmQuery<ContentItem> {
        return dao.realm.where(ContentItem::class.java)
            .withCode(code)
            .categoryFilter(categoryId)
    }

    /**
     * Plain id lookup without active or group filters, so inactive sheets are still found;
     * SheetCodeUnlocker and the favorite re-linking use it.
     */
    fun querySheetById(sheetId: String): RealmQuery<ContentItem> {
        return querySheet(dao.realm).byId(sheetId)
    }

    /**
     * Active sheets of the about type; queryAboutSearch excludes this type.
     */
    fun queryAbout(): RealmQuery<ContentItem> {
        return dao.realm.where(ContentItem::class.java)
            .equalTo("type", ContentItem.TYPE_ABOUT)
            .active()
    }

    /**
     * Id lookup limited to active sheets that pass restrictToAllowedGroups; findPlayableSheet
     * builds on it.
     */
    fun queryActiveById(sheetId: String): RealmQuery<ContentItem> {
        return querySheet(dao.realm)
            .byId(sheetId)
            .active()
            .restrictToAllowedGroups()
    }

    /**
     * Searches non-about sheets that are active, not hidden and pass restrictToAllowedGroups,
     * ordered by titleSearch. contains is called without a case option, so query matches only when
     * given in the same lowercase, accent-stripped form the sync methods store in titleSearch and
     * bodySearch.
     */
    fun queryAboutSearch(query: String): RealmQuery<ContentItem> {
        return dao.realm.where(ContentItem::class.java)
            .notEqualTo("type", ContentItem.TYPE_ABOUT)
            .active()
            .notHidden()
            .restrictToAllowedGroups()
            .applySearch(query)
            .applySearchSort()
    }

    fun queryApp360Sheets(): RealmQuery<ContentItem> {
        return dao.realm.where(ContentItem::class.java)
            .notEqualTo("source", DataSource.SOURCE_APP360)
    }

    /**
     * Active sheets with saved set; the score, progress, response and answer updaters set saved,
     * and resetSheet clears it.
     */
    fun queryFinishedGames(): RealmQuery<ContentItem> {
        return dao.realm.where(ContentItem::class.java)
            .active()
            .restrictToAllowedGroups()
            .equalTo("saved", true)
    }

    /**
     * Runs SheetCodeUnlocker synchronously; a wrong code or unknown id leaves the sheet unchanged
     * and reports nothing to the caller.
     */
    fun unlockSheet(sheetId: String, code: String) {
        dao.realm.executeTransaction(SheetCodeUnlocker(sheetId, code))
    }

    /**
     * Only the path is written; saved and locked are left as they are.
     */
    fun setSheetPath(sheetId: String, path: String) {
        dao.realm.executeTransaction(SheetPathUpdater(sheetId, path))
    }

    /**
     * Each setter commits its transaction before returning, then re-queries through
     * findPlayableSheet, so the result reflects the write, or is null when the sheet is unknown,
     * inactive or filtered out by the group checks.
     */
    fun setSheetResponse(sheetId: String, quizzUserResponse: String, gameDone: Boolean): ContentItem? {
        dao.realm.executeTransaction(SheetResponseUpdater(sheetId, gameDone, quizzUserResponse))
        return dao.sheetRepository.findPlayableSheet(sheetId)
    }

    /**
     * Unlike setSheetProgress, this leaves locked untouched.
     */
    fun setSheetScore(sheetId: String, score: Int): ContentItem? {
        dao.realm.executeTransaction(SheetScoreUpdater(sheetId, score))
        return dao.sheetRepository.findPlayableSheet(sheetId)
    }

    /**
     * Also sets locked, whatever its previous state.
     */
    fun setSheetProgress(sheetId: String, score: Int): ContentItem? {
        dao.realm.executeTransaction(SheetProgressUpdater(sheetId, score))
        return dao.sheetRepository.findPlayableSheet(sheetId)
    }

    /**
     * pairs are matched to the sheet's stored quiz answers by answer text inside
     * SheetAnswerUpdater.
     */
    fun setSheetAnswers(sheetId: String, pairs: List<Pair<String, Boolean>>, done: Boolean): ContentItem? {
        dao.realm.executeTransaction(SheetAnswerUpdater(sheetId, done, pairs))
        return dao.sheetRepository.findPlayableSheet(sheetId)
    }

    /**
     * Resets every saved sheet in one transaction and skips the rest; a failing file delete does
     * not abort it, because resetSheet swallows the exception.
     */
    fun resetFinishedSheets() {
        dao.realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                for (sheet in querySheet(realm).findAll()) {
                    if (sheet.saved) resetSheet(sheet)
                }
            }
        })
    }

    /**
     * Resets one sheet only if it exists and is saved; an unsaved sheet keeps its locked flag,
     * level and path.
     */
    fun resetSheetById(sheetId: String) {
        dao.realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                val sheet = querySheet(realm).equalTo("id", sheetId).findFirst()
                if (sheet != null && sheet.saved) resetSheet(sheet)
            }
        })
    }

    /**
     * Returns null when the active, id and restrictToAllowedGroups query finds nothing or
     * groupsAllowed() on the found sheet is not true.
     */
    fun findPlayableSheet(sheetId: String): ContentItem? {
        val sheet = queryActiveById(sheetId).findFirst()
        // The null-safe call maps both a missing sheet and a false result to null.
        return sheet.takeIf { it?.groupsAllowed() == true }
    }

    /**
     * Replaces the Hades sheets of one category in a single transaction: all Hades sheets tagged
     * with categoryId are deleted, each incoming sheet is found by id or created and rewritten,
     * and favorites are re-linked at the end. An exception anywhere rolls back the whole
     * transaction, so the old sheets stay.
     */
    fun syncSheetsFromHades(businessLocalId: Long, sheetsHades: List<HadesSheet>, categoryId: String) {
        dao.realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                // Only the first stored BusinessProfile is compared; if its localId differs from
                // businessLocalId the whole sync is skipped without error.
                realm.where(BusinessProfile::class.java)
                    .findFirst()?.let { business ->
                        if (business.localId == businessLocalId) {
                            // A missing category also ends the sync silently, leaving existing
                            // Hades sheets in place.
                            realm.where(Category::class.java)
                                .equalTo("id", categoryId)
                                .findFirst()
                                ?.let { category ->
                                    realm.where(ContentItem::class.java)
                                        .equalTo("source", DataSource.SOURCE_HADES)
                                        .equalTo("sheetCategories.categoryId", categoryId)
                                        .findAll()
                                        .forEach { sheet ->
                                            sheet.deleteAllSubObjectsOrClearReferencesFromRealm()
                                            sheet.deleteFromRealm()
                                        }
                                    // category.timestamp is set one hour past the current time.
                                    Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 1) }.time.let { syncDate ->
                                        category.timestamp = syncDate
                                        sheetsHades.forEach { webSheet ->
                                            val id = webSheet.id
                                            // A sheet with this id can survive the deletion above,
                                            // for instance one from another source or category; it
                                            // is reused and overwritten, including its source.
                                            realm.where(ContentItem::class.java)
                                                .equalTo("id", id)
                                                .findFirst()
                                                .let { sheet ->
                                                    sheet ?: realm.createObject(ContentItem::class.java, id)
                                                }
                                                .apply {
                                                    deleteAllSubObjectsOrClearReferencesFromRealm()
                                                    source = DataSource.SOURCE_HADES
                                                    // titleSearch and bodySearch hold accent-stripped
                                                    // lowercase text for applySearch while subtitle and
                                                    // body keep the original; lowercasing uses the
                                                    // default locale, so the stored form follows the
                                                    // device language.
                                                    titleSearch = webSheet.title.stripAccents().lowercase(Locale.getDefault())
                                                    subtitle = webSheet.title
                                                    reference = webSheet.reference
                                                    // fromHtml turns the body markup into text first, so
                                                    // bodySearch matches visible text and not tag names.
                                                    bodySearch = HtmlCompat.fromHtml(webSheet.body, HtmlCompat.FROM_HTML_MODE_LEGACY).stripAccents().lowercase(Locale.getDefault())
                                                    body = webSheet.body
                                                    // This tag, with position 0, is what categoryFilter
                                                    // and the deletion query above match through
                                                    // sheetCategories.categoryId.
                                                    sheetCategories.add(
                                                        realm.createObject(SheetTag::class.java).apply {
                                                            this.categoryId = categoryId
                                                            position = 0
                                                        }
                                                    )
                                                    type = ContentItem.TYPE_PRODUCT
                                                    // Hades images have one URL, reused for the
                                                    // thumbnail and large sizes; the image at position 0
                                                    // is marked main, so a payload without one has no
                                                    // main image and two at position 0 give two.
                                                    webSheet.images.forEach { image ->
                                                        photos.add(
                                                            realm.createObject(SheetImage::class.java).apply {
                                                                title = image.title
                                                                url = image.url
                                                                thumbnailUrl = image.url
                                                                largeUrl = image.url
                                                                isMain = image.position == 0
                                                                sheetId = id
                                                                position = image.position
                                                                copyright = image.copyright
                                                            }
                                                        )
                                                    }
                                                    webSheet.websites.forEach {
                                                        websites.add(
                                                            realm.createObject(SheetRelation::class.java).apply {
                                                                url = it.url
                                                                label = it.label
                                                                type = it.type
                                                            }
                                                        )
                                                    }
                                                    webSheet.files.forEach {
                                                        files.add(
                                                            realm.createObject(FileItem::class.java).apply {
                                                                name = it.name
                                                                url = it.url
                                                                title = it.title
                                                                extension = it.extension
                                                            }
                                                        )
                                                    }
                                                    webSheet.mails.forEach {
                                                        mails.add(
                                                            realm.createObject(Mail::class.java).apply {
                                                                label = it.label
                                                                value = it.value
                                                                type = it.type
                                                            }
                                                        )
                                                    }
                                                    webSheet.phones.forEach {
                                                        phones.add(
                                                            realm.createObject(Phone::class.java).apply {
                                                                label = it.label
                                                                value = it.value
                                                                type = it.type
                                                            }
                                                        )
                                                    }
                                                    webSheet.addresses.forEach { address ->
                                                        addresses.add(
                                                            realm.createObject(Address::class.java).apply {
                                                                // The title falls back to name when the payload
                                                                // title is null, and a null city is stored as an
                                                                // empty string.
                                                                setTitle(address.title ?: address.name)
                                                                setStreetNumber(address.number)
                                                                setStreet(address.street)
                                                                latitude = null
                                                                longitude = null
                                                                setZipcode(address.postalCode)
                                                                box = ""
                                                                setCity(address.city ?: "")
                                                                region = address.region
                                                                setCountry(address.country)
                                                                latitude = address.latitude
                                                                longitude = address.longitude
                                                            }
                                                        )
                                                    }
                                                    // Occurrence ids are the sheet id plus the list
                                                    // index, for example "s1_0" and "s1_1" for sheet s1,
                                                    // rebuilt in payload order on each sync.
                                                    webSheet.occurrences.forEachIndexed { index, occurrence ->
                                                        occurrences.add(
                                                            realm.createObject(SheetOccurrence::class.java).apply {
                                                                this.id = "${webSheet.id}_$index"
                                                                title = occurrence.title
                                                                description = occurrence.description
                                                                startDate = occurrence.begin
                                                                endDate = occurrence.end
                                                            }
                                                        )
                                                    }
                                                    // The sheet's dates span all of its occurrences
                                                    occurrences.takeIf { it.isNotEmpty() }?.let { sheetOccurrences ->
                                                        isDateAvailable = true
                                                        // minByOrNull cannot return null on a non-empty
                                                        // list, so the !! holds; occurrences starting at
                                                        // times 3 and 1 and ending at 5 and 9 give dateStart
                                                        // 1 and dateEnd 9.
                                                        dateStart = sheetOccurrences.minByOrNull { it.startDate }!!.startDate
                                                        dateEnd = sheetOccurrences.maxByOrNull { it.endDate }!!.endDate
                                                    } ?: run {
                                                        isDateAvailable = false
                                                        dateStart = null
                                                        dateEnd = null
                                                    }
                                                    // Each synced sheet is set active, including a
                                                    // reused one that was inactive.
                                                    active = true
                                                }
                                        }
                                        // Favorites are re-pointed by typeId (the sheet id) to the rewritten
                                        // sheets; a favorite whose sheet is gone gets a null
                                        // sheet.
                                        dao.favoriteQueries.queryFavoritesOfType(businessLocalId, Favorite.sheetType)
                                            .findAll()
                                            .forEach {
                                                it.sheet = dao.sheetRepository.querySheetById(it.typeId).findFirst()
                                            }
                                    }
                                }
                        }
                    }
            }
        })
    }

    /**
     * Imio counterpart of syncSheetsFromHades, with the same profile and category guard and the
     * same rollback on failure. No sheets are deleted first: only sheets in sheetsImio are created
     * or rewritten. Before that, the category's childrenType and infoSheetId are derived from the
     * size and types of the list.
     */
    fun syncSheetsFromImio(businessLocalId: Long, sheetsImio: List<ImioSheet>, categoryId: String, childrenType: String) {
        dao.realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                realm.where(BusinessProfile::class.java)
                    .findFirst()?.let { business ->
                        if (business.localId == businessLocalId) {
                            realm.where(Category::class.java)
                                .equalTo("id", categoryId)
                                .findFirst()
                                ?.let { category ->
                                    val tagId = category.id
                                    // Sheets synced into an Imio category inherit its
                                    // categoryImioRootId; otherwise the category's own id becomes
                                    // the root stored on every synced sheet.
                                    val firstSheetParentId = if (category.source == DataSource.SOURCE_IMIO) category.categoryImioRootId else category.id
                                    // Example: one sheet gives singleSheetType, none keeps
                                    // childrenType, three organizations give organizationsType,
                                    // and two organizations plus one other type give childrenType.
                                    val infoCategoryType = when {
                                        sheetsImio.size == 1 -> Category.singleSheetType
                                        sheetsImio.isEmpty() -> childrenType
                                        else -> if (sheetsImio.any { it.type != ImioType.organization }) childrenType else Category.organizationsType
                                    }
                                    category.childrenType = infoCategoryType
                                    // With exactly one sheet, its id becomes infoSheetId; with any
                                    // other count a non-empty infoSheetId is cleared, and an empty
                                    // one is not rewritten.
                                    val infoId = if (sheetsImio.size == 1) sheetsImio[0].id else ""
                                    if (sheetsImio.size == 1) category.infoSheetId = infoId
                                    else if (category.infoSheetId.isNotEmpty()) category.infoSheetId = ""
                                    // Only imioTimestamp is written, one hour past the current
                                    // time; the Hades timestamp field is left alone.
                                    Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 1) }.time.let { syncDate ->
                                        category.imioTimestamp = syncDate
                                        sheetsImio.forEach { webSheet ->
                                            val sheetId = webSheet.id
                                            realm.where(ContentItem::class.java)
                                                .equalTo("id", sheetId)
                                                .findFirst()
                                                .let { sheet ->
                                                    sheet ?: realm.createObject(ContentItem::class.java, sheetId)
                                                }
                                                .apply {
                                                    deleteAllSubObjectsOrClearReferencesFromRealm()
                                                    source = DataSource.SOURCE_IMIO
                                                    titleSearch = webSheet.title.stripAccents().lowercase(Locale.getDefault())
                                                    subtitle = webSheet.title
                                                    bodySearch = HtmlCompat.fromHtml(webSheet.description, HtmlCompat.FROM_HTML_MODE_LEGACY).stripAccents().lowercase(Locale.getDefault())
                                                    body = webSheet.description
                                                    sheetCategories.add(
                                                        realm.createObject(SheetTag::class.java).apply {
                                                            this.categoryId = tagId
                                                            // Unlike Hades, the tag position comes from the
                                                            // payload, so order within the category follows
                                                            // webSheet.position.
                                                            position = webSheet.position
                                                        }
                                                    )
                                                    publishDate = webSheet.publishDate
                                                    // Gallery sheets get TYPE_NONE; all others get
                                                    // TYPE_PRODUCT.
                                                    type = if (!webSheet.isGallery) ContentItem.TYPE_PRODUCT else ContentItem.TYPE_NONE
                                                    categoryImioRootId = firstSheetParentId
                                                    webSheet.images.forEach { image ->
                                                        photos.add(
                                                            realm.createObject(SheetImage::class.java).apply {
                                                                // Imio supplies separate download, collection and
                                                                // banner URLs for url, thumbnailUrl and largeUrl; a
                                                                // null description becomes an empty title.
                                                                title = image.description ?: ""
                                                                url = image.download
                                                                thumbnailUrl = image.collection
                                                                largeUrl = image.banner
                                                                // The first image is the main one.
                                                                isMain = image.order == 0
                                                                this.sheetId = sheetId
                                                                position = image.order
                                                                fileName = image.filename
                                                            }
                                                        )
                                                    }
                                                    // Periods carry start and end times as well as
                                                    // dates, and title and description are left empty;
                                                    // ids follow the same sheet id plus index pattern as
                                                    // the Hades sync.
                                                    webSheet.periods.forEachIndexed { index, occurrence ->
                                                        occurrences.add(
                                                            SheetOccurrence(
                                                                "${sheetId}_$index",
                                                                "",
                                                                "",
                                                                occurrence.startDate,
                                                                occurrence.endDate,
                                                                occurrence.startTime,
                                                                occurrence.endTime
                                                            )
                                                        )
                                                    }
                                                    // The sheet's dates span all of its occurrences
                                                    occurrences.takeIf { it.isNotEmpty() }?.let { sheetOccurrences ->
                                                        isDateAvailable = true
                                                        dateStart = sheetOccurrences.minByOrNull { it.startDate }!!.startDate
                                                        dateEnd = sheetOccurrences.maxByOrNull { it.endDate }!!.endDate
                                                    } ?: run {
                                                        isDateAvailable = false
                                                        dateStart = null
                                                        dateEnd = null
                                                    }
                                                    // Imio links, emails and phones carry no type, so
                                                    // type is stored as an empty string.
                                                    webSheet.links.forEach {
                                                        websites.add(
                                                            realm.createObject(SheetRelation::class.java).apply {
                                                                url = it.value
                                                                label = it.label
                                                                type = ""
                                                            }
                                                        )
                                                    }
                                                    webSheet.emails.forEach {
                                                        mails.add(
                                                            realm.createObject(Mail::class.java).apply {
                                                                label = it.label
                                                                value = it.value
                                                                type = ""
                                                            }
                                                        )
                                                    }
                                                    webSheet.phones.forEach {
                                                        phones.add(
                                                            realm.createObject(Phone::class.java).apply {
                                                                label = it.label
                                                                value = it.value
                                                                type = ""
                                                            }
                                                        )
                                                    }
                                                    // The address label becomes the title, box comes
                                                    // from the payload, and region is set empty.
                                                    webSheet.addresses.forEach { address ->
                                                        addresses.add(
                                                            realm.createObject(Address::class.java).apply {
                                                                setTitle(address.label)
                                                                setStreetNumber(address.number)
                                                                setStreet(address.street)
                                                                latitude = address.latitude
                                                                longitude = address.longitude
                                                                setZipcode(address.postalCode)
                                                                box = address.box
                                                                setCity(address.city)
                                                                region = ""
                                                                setCountry(address.country)
                                                            }
                                                        )
                                                    }
                                                    active = true
                                                }
                                        }
                                        dao.favoriteQueries.queryFavoritesOfType(businessLocalId, Favorite.sheetType)
                                            .findAll()
                                            .forEach {
                                                it.sheet = dao.sheetRepository.querySheetById(it.typeId).findFirst()
                                            }
                                    }
                                }
                        }
                    }
            }
        })
    }

    /**
     * Shared starting point for sheet queries; transaction bodies pass their own Realm instead of
     * dao.realm.
     */
    private fun querySheet(realm: Realm): RealmQuery<ContentItem> {
        return realm.where(ContentItem::class.java)
    }

    /**
     * The group keeps the ORs from binding to filters chained before or after it; a match in the
     * title, the body or any tag's titleSearch is enough.
     */
    private fun RealmQuery<ContentItem>.applySearch(text: String): RealmQuery<ContentItem> = apply {
        beginGroup()
        contains("titleSearch", text)
        or()
        contains("bodySearch", text)
        or()
        contains("tags.titleSearch", text)
        endGroup()
    }

    private fun RealmQuery<ContentItem>.applySearchSort(): RealmQuery<ContentItem> = apply {
        sort("titleSearch", Sort.ASCENDING)
    }

    private fun RealmQuery<ContentItem>.withCode(code: String): RealmQuery<ContentItem> = apply {
        equalTo("code", code)
    }

    private fun RealmQuery<ContentItem>.active(): RealmQuery<ContentItem> = apply {
        equalTo("active", true)
    }

    /**
     * Besides filtering, this applies the ascending date sort, which is where queryActiveForDate
     * gets its order.
     */
    private fun RealmQuery<ContentItem>.dateAvailable(): RealmQuery<ContentItem> = apply {
        equalTo("isDateAvailable", true)
        equalTo("hiddenFromAgenda", false)
        sortByDate(ascending = true, upcoming = true)
    }

    // Sheets without any date always match
    private fun RealmQuery<ContentItem>.dateRange(start: Date, end: Date): RealmQuery<ContentItem> = apply {
        // Overlap test: a dated sheet matches when it starts no later than end and ends no earlier
        // than start. With a window of days 15 to 30, a sheet running days 10 to 20 matches, while
        // one running days 5 to 12 fails dateEnd >= start.
        beginGroup()
        beginGroup()
        isNull("dateStart")
        isNull("dateEnd")
        endGroup()
        or()
        beginGroup()
        lessThanOrEqualTo("dateStart", end)
        greaterThanOrEqualTo("dateEnd", start)
        endGroup()
        endGroup()
    }

    /**
     * Clears a sheet's game state inside the caller's transaction: it unlocks the sheet, sets the
     * level to 0, deletes the saved image file if present, and empties the path, the response and
     * the saved flag. The file deletion is not undone if the transaction later rolls back.
     */
    private fun resetSheet(sheet: ContentItem) {
        sheet.apply {
            locked = false
            gameLevel = 0
            if (gameImageSavedPath.isNotEmpty()) {
                with(File(gameImageSavedPath)) {
                    // Exceptions from delete are swallowed and its false return is ignored, so the
                    // path is cleared whether or not the file went away.
                    if (exists()) try {
                        delete()
                    } catch (ignored: Exception) {
                    }
                }
            }
            gameImageSavedPath = ""
            gameUserResponse = ""
            saved = false
        }
    }

    // Dates ascending when both flags match, otherwise start and end dates descending
    private fun RealmQuery<ContentItem>.sortByDate(ascending: Boolean, upcoming: Boolean): RealmQuery<ContentItem> {
        // Both branches order by isDateAvailable ascending first, and only dateStart and dateEnd
        // flip; dateAvailable calls this with (true, true), and applySort passes the category's fe
        // flag as upcoming.
        if (ascending && upcoming || !ascending && !upcoming) {
            return sort(
                arrayOf("isDateAvailable", "dateStart", "dateEnd"),
                arrayOf(Sort.ASCENDING, Sort.ASCENDING, Sort.ASCENDING)
            )
        }
        return sort(
            arrayOf("isDateAvailable", "dateStart", "dateEnd"),
            arrayOf(Sort.ASCENDING, Sort.DESCENDING, Sort.DESCENDING)
        )
    }

    private fun RealmQuery<ContentItem>.focused(): RealmQuery<ContentItem> = apply {
        equalTo("focus", true)
    }

    private fun RealmQuery<ContentItem>.sortByFocus(): RealmQuery<ContentItem> = apply {
        sort("focusSort", Sort.ASCENDING)
    }

    /**
     * Link query on the sheetCategories list: a sheet matches if any of its tags has this
     * categoryId.
     */
    private fun RealmQuery<ContentItem>.categoryFilter(categoryId: String): RealmQuery<ContentItem> = apply {
        equalTo("sheetCategories.categoryId", categoryId)
    }

    // Sheets without any date always match
    private fun RealmQuery<ContentItem>.filterUpcoming(): RealmQuery<ContentItem> = apply {
        // Keeps dated sheets whose dateEnd is before the moment the query is built; the time is
        // read once here, so reusing the query later keeps the old cutoff.
        val date = Date()
        beginGroup()
        beginGroup()
        isNull("dateStart")
        isNull("dateEnd")
        endGroup()
        or()
        lessThan("dateEnd", date)
        endGroup()
    }

    // Sheets without any date always match
    private fun RealmQuery<ContentItem>.filterPast(): RealmQuery<ContentItem> = apply {
        // Keeps sheets whose dateEnd is after the build time; both this and filterUpcoming use
        // strict comparisons, so a sheet ending exactly at that instant fails both.
        val date = Date()
        beginGroup()
        beginGroup()
        isNull("dateStart")
        isNull("dateEnd")
        endGroup()
        or()
        greaterThan("dateEnd", date)
        endGroup()
    }

    private fun RealmQuery<ContentItem>.byId(sheetId: String): RealmQuery<ContentItem> = apply {
        equalTo("id", sheetId)
    }

    private fun RealmQuery<ContentItem>.notHidden(): RealmQuery<ContentItem> = apply {
        equalTo("hidden", false)
    }

    /**
     * Used when a category has a code: sheets with no code stay visible alongside those carrying
     * exactly the category's code.
     */
    private fun RealmQuery<ContentItem>.withCodeOrEmpty(code: String): RealmQuery<ContentItem> = apply {
        beginGroup()
        equalTo("code", "")
        or()
        equalTo("code", code)
        endGroup()
    }

    /**
     * defaultSort, and any sortType not listed in the when, leave the query unsorted; the date
     * sorts pass upcoming on to sortByDate.
     */
    private fun RealmQuery<ContentItem>.applySort(sortType: String, upcoming: Boolean): RealmQuery<ContentItem> = apply {
        if (sortType != Category.defaultSort) {
            when (sortType) {
                Category.dateAscSort -> sortByDate(true, upcoming)
                Category.titleSort -> sort("titleSearch", Sort.ASCENDING)
                Category.dateDescSort -> sortByDate(false, upcoming)
                Category.createdAscSort -> sort("created", Sort.ASCENDING)
                Category.createdDescSort -> sort("created", Sort.DESCENDING)
            }
        }
    }
}
