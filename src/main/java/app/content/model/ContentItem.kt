/*
 * ContentItem is a Realm model for one content sheet. It holds flat text, flag and date fields
 * next to RealmList relations to other model objects, and Realm stores all of them except the
 * @Ignore sourceTag. A few computed properties expose stored fields under other names without
 * adding columns. findOccurrence picks one entry from occurrences, but only for a published item.
 * The companion holds string constants for type codes.
 */
package app.content.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import java.util.Date

/**
 * The class is open and every constructor parameter has a default, which gives Realm the open
 * class and no-argument constructor it needs to create managed instances and proxies. The id field
 * is the primary key, so copyToRealm rejects a second object with an id already stored, while
 * copyToRealmOrUpdate replaces the stored one. The modified field defaults to the moment the
 * object is constructed, not the moment it is saved.
 */
open class ContentItem(@PrimaryKey var id: String = "",
                       var source: String = DataSource.SOURCE_APP360,
                       var active: Boolean = false,
                       var title: String = "",
                       var titleSearch: String = "",
                       var body: String = "",
                       var bodySearch: String = "",
                       var visible: Boolean = false,
                       var buttonActionType: String = "",
                       var buttonMail: String = "",
                       var buttonMailBody: String = "",
                       var buttonPhone: String = "",
                       var buttonTitle: String = "",
                       var buttonWebsite: String = "",
                       var buttonEnabled: Boolean = false,
                       var buttonActionLinkId: String = "",
                       var mandatory: Boolean = false,
                       var placeholder: String? = null,
                       var website: String? = null,
                       var code: String = "",
                       var rating: Float? = null,
                       var hasAudio: Boolean = false,
                       var reference: String = "",
                       var suggestionsEnabled: Boolean = false,
                       var suggestionsTitle: String = "",
                       var type: String = "",
                       var favorite: Boolean = false,
                       var startDate: Date? = null,
                       var endDate: Date? = null,
                       var published: Boolean = false,
                       var placeName: String = "",
                       var placeNameSearch: String = "",
                       var gameIntroduction: String = "",
                       var position: Int = 0,
                       var questionQuizz: String = "",
                       var index: Int = 0,
                       var enabled: Boolean = false,
                       var featured: Boolean = false,
                       // not stored by Realm
                       @Ignore var sourceTag: String? = null,
                       var groupsAllOf: RealmList<Group> = RealmList(),
                       var groupsOneOf: RealmList<Group> = RealmList(),
                       var audioFileUri: String = "",
                       var audioTitle: String = "",
                       var sortOrder: Int = 0,
                       var audioDuration: Long = 0L,
                       var publishDate: Date? = null,
                       var available: Boolean = false,
                       var addresses: RealmList<Address> = RealmList<Address>(),
                       var mails: RealmList<Mail> = RealmList<Mail>(),
                       var phones: RealmList<Phone> = RealmList<Phone>(),
                       var websites: RealmList<SheetRelation> = RealmList<SheetRelation>(),
                       var photos: RealmList<SheetImage> = RealmList(),
                       var files: RealmList<FileItem> = RealmList(),
                       var suggestions: RealmList<SheetLink> = RealmList(),
                       var tags: RealmList<SheetTag2> = RealmList(),
                       var sheetCategories: RealmList<SheetTag> = RealmList(),
                       var buttonActionFiles: RealmList<ButtonActionFile> = RealmList(),
                       var buttonQuizzAnswers: RealmList<QuizzAnswer> = RealmList(),
                       var buttonGameImages: RealmList<ButtonGameImage> = RealmList(),
                       var buttonGameImagesJson: String? = null,
                       var productVariationsTypes: RealmList<Category2> = RealmList(),
                       var techSheet: TechSheet? = null,
                       var ads: RealmList<Ad> = RealmList(),
                       var occurrences: RealmList<SheetOccurrence> = RealmList(),
                       var online: Boolean = false,
                       var gameScore: Int = 0,
                       var locked: Boolean = false,
                       var completed: Boolean = false,
                       var gameLevel: Int = 0,
                       var gameImageSavedPath: String = "",
                       var gameUserResponse: String = "",
                       var modified: Date = Date(),
                       var categoryImioRootId: String = "",
                       var contentSource: String? = null,
                       var deleted: Boolean = false,
                       var created: Date? = null,
                       var hidden: Boolean = false,
                       var focus: Boolean = false,
                       var focusSort: Int = 0,
                       // The date span of the sheet's occurrences, for the agenda
                       var isDateAvailable: Boolean = false,
                       var hiddenFromAgenda: Boolean = false,
                       var dateStart: Date? = null,
                       var dateEnd: Date? = null,
                       // Game state: played (saved), and unlocked by the category code
                       var saved: Boolean = false,
                       var codeUnlocked: Boolean = false,
                       // The last sheet of a tour: the sheet before it shows the end of the tour
                       var isTourEnd: Boolean = false) : RealmObject() {

    // The names the screens read: the id as identifier, the title as subtitle, the game flags as isSaved/isLocked
    val identifier: String get() = id
    // This property has no backing field, so Realm stores no column for it. Reading it returns
    // title, and assigning it writes title. On a managed object, that write needs an open write
    // transaction, just like setting title directly.
    var subtitle: String get() = title
        set(value) { title = value }
    // isSaved and isLocked are read-only views with no storage of their own. They always reflect
    // the current saved and locked values.
    val isSaved: Boolean get() = saved
    val isLocked: Boolean get() = locked

    // Matching occurrence, or the only one when there is exactly one
    fun findOccurrence(id: String?): SheetOccurrence? {
        // An unpublished item returns null without looking at its occurrences at all, even when
        // only one exists.
        if(published){
            // With occurrences [A, B], an id equal to B's id returns B. An id that matches neither
            // finds nothing, and because the list has two entries it ends at the return below with
            // null.
            if(id != null) {
                // The first occurrence whose id equals id wins, so duplicates after it are
                // ignored. With no match, a list of exactly one still returns that entry.
                val occurrence = occurrences.find { it.id == id }
                    ?: if (occurrences.size == 1) occurrences[0] else null
                // A null id, or an unmatched id in a list that does not have exactly one entry,
                // falls through to the single-entry rule below.
                if (occurrence != null)
                    return occurrence
            }
            // occurrences[0] is read only when the size is exactly 1, so an empty list returns
            // null rather than throwing. For a null id with one occurrence, that occurrence is
            // returned whatever its id is.
            return if(occurrences.size == 1) occurrences[0] else null
        }
        // This is the result for every unpublished item, so callers must handle null for any item
        // that is not published.
        return null
    }

    // The constants are plain val properties, not const, so Java callers reach them through the
    // companion's getters. Their values are distinct lowercase strings, and matching against them
    // needs exact, case-sensitive equality.
    companion object{
        val TYPE_NONE = "none"
        val TYPE_BASKET = "basket"
        val TYPE_CALL = "call"
        val TYPE_MESSAGE = "message"
        val TYPE_WEB = "web"
        val TYPE_QUIZZ = "quizz"
        /**
         * The value has no underscore or separator between its two words, which differs from the
         * constant's name.
         */
        val TYPE_FREE_QUIZZ = "freequizz"
        val TYPE_MEMORY = "memory"
        val TYPE_PUZZLE = "puzzle"
        val TYPE_GPX = "gpx"
        val TYPE_FORM = "form"
        val TYPE_CATEGORY = "category"
        val TYPE_SHEET = "sheet"
        val TYPE_ABOUT = "about"
        val TYPE_PRODUCT = "product"
        val TYPE_GALLERY = "gallery"
        val TYPE_SECTION = "section"
        val TYPE_MEDIA = "media"
        val TYPE_PAGE = "page"
        val TYPE_EVENT = "event"
        /**
         * This is the last constant in the set. A code that matches none of these values matches
         * no constant here.
         */
        val TYPE_POI = "poi"
    }
}
