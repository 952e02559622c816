/*
 * Realm record for a category. parentId ties it into the tree by id rather than by a Realm link,
 * and the type, sort and display fields hold strings compared against the companion's values. A
 * category built without arguments comes from the app's own backend (SOURCE_APP360), orders its
 * sub-categories by "sort" and its sheets by "default". The read-only properties after the
 * constructor only rename stored fields.
 */
package app.content.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

/**
 * A category of the app's content: a node of the category tree, the list of sheets it holds and how
 * it shows them. Every parameter has a default, so Kotlin emits the no-argument constructor Realm
 * needs, and the class stays open for Realm.
 */
open class Category(
    @PrimaryKey var id: String = "",
    var parentId: String = "",
    var title: String = "",
    var titleSearch: String = "",
    var subtitle: String = "",
    // The category's own kind, and the kind of what it lists (see the companion's type values)
    var type: String = "",
    var childrenType: String = "",
    var source: String = DataSource.SOURCE_APP360,
    var categoryImioRootId: String = "",
    var hadesCategoryId: String? = null,
    var importMessage: String = "",
    var image: String = "",
    var imageName: String = "",
    var icon: String = "",
    // Index into the app's colours
    var color: Int = 0,
    // Position among its siblings
    var sort: Int = 0,
    // How its sub-categories are ordered (sort keys) and how its sheets are ordered (sort types)
    var sortKey: String = defaultSortKey(),
    var sortType: String = defaultSort,
    // Name of the sheet category (tag) used by the tag sort
    var tag: String? = null,
    var displayType: String = "",
    var displayStyle: String = "",
    var showSchedule: Boolean = false,
    var showPlace: Boolean = false,
    var showDate: Boolean = false,
    var showDateCreated: Boolean = false,
    var showAddress: Boolean = false,
    var mapType: String = "",
    var isPoisVisible: Boolean = false,
    var isMapUiEnabled: Boolean = false,
    var isUserLocationIncluded: Boolean = false,
    var isSheetNavigationEnabled: Boolean = false,
    var gpxTrack: String = "",
    var url: String = "",
    var callNumber: String = "",
    var linkType: String = "",
    var linkSheetId: String = "",
    var infoSheetId: String = "",
    var code: String = "",
    var codeSheets: String = "",
    var hasCode: Boolean = false,
    var isMarked: Boolean = false,
    var unlocked: Boolean = false,
    var active: Boolean = false,
    var visible: Boolean = false,
    var hidden: Boolean = false,
    var isPast: Boolean = false,
    var startDate: Date? = null,
    var endDate: Date? = null,
    var publishDate: Date? = null,
    var expiryDate: Date? = null,
    var created: Date? = null,
    var timestamp: Date? = null,
    var imioTimestamp: Date? = null,
    var dataImioExpiredDate: Date? = null,
    var dataHadesExpiredDate: Date? = null,
    var dataHadesUpdated: Date? = null,
    var photos: RealmList<SheetImage> = RealmList(),
    var groupsAllOf: RealmList<Group> = RealmList(),
    var groupsOneOf: RealmList<Group> = RealmList()
) : RealmObject() {
    // The name the screens read the id under
    val identifier: String get() = id
    // These getters have no backing field, so they are not stored columns; each call reads the
    // current value of the field it renames.
    val dataSource: String get() = source
    val imageUri: String get() = image
    val isActive: Boolean get() = active

    /**
     * Values shared with the backend data. Plain vals, as in the other models.
     */
    companion object {
        // Kinds (type, childrenType)
        val typeFeatured = "featured"
        /**
         * Kinds stored in type and childrenType. typeImio and typeHades hold the same strings as
         * DataSource.SOURCE_IMIO and SOURCE_HADES, so a value alone does not say which field it
         * came from.
         */
        val typeScheduled = "scheduled"
        val typeMap = "map"
        val typeBlog = "blog"
        val typeOther = "other"
        val typeGroup = "group"
        val typeList = "list"
        val typeInfo = "info"
        val typeMedia = "media"
        val typeImio = "imio"
        val typeSheets = "sheets"
        val typeDirectory = "directory"
        val typeHades = "hades"
        val typeOffers = "offers"
        val typeProduct = "product"
        val singleSheetType = "single_sheet"
        val organizationsType = "organizations"

        /**
         * These kinds are functions, not vals, but each returns a fixed string. typeCategory()
         * gives "category", the same string as Favorite.categoryType and StatRecord.typeCategory.
         */
        fun typeCategory() = "category"
        fun getAgendaType() = "agenda"
        fun getTourType() = "tour"

        // Kinds of the Imio pages
        fun documentType() = "imio_document"
        /**
         * ImioType maps Folder and Collection to directoryType() and every other Imio type it
         * reads to documentType(). cardsType() and viewType() are not used by that mapping.
         */
        fun cardsType() = "imio_cards"
        fun viewType() = "imio_view"
        fun directoryType() = "imio_directory"

        // Sort types of the sheets (sortType)
        val defaultSort = "default"
        /**
         * Only one of these is kept in sortType at a time, and any other string matches none of
         * them.
         */
        val titleSort = "title"
        val dateAscSort = "date_asc"
        val dateDescSort = "date_desc"
        val createdAscSort = "created_asc"
        val createdDescSort = "created_desc"
        val sortByTag = "tag"
        val sortByDistance = "distance"

        // Sort keys of the sub-categories (sortKey)
        fun defaultSortKey() = "sort"
        /**
         * The created pairs share strings with the sheet sorts ("created_asc", "created_desc"),
         * and "title" appears in both sets. Only the defaults differ: "sort" for sub-categories
         * against "default" for sheets.
         */
        fun titleSearchSortKey() = "title"
        fun createdAscSortKey() = "created_asc"
        fun createdDescSortKey() = "created_desc"

        // Display types and styles
        val DISPLAY_LISTING = "listing"
        /**
         * Ad keeps its own display-type strings, separate from these.
         */
        val DISPLAY_GRID = "grid"
        val DISPLAY_GALLERY = "gallery"
    }
}
