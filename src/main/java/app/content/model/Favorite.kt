/*
 * Realm record for a favourite of one app. type is one of the companion strings, and typeId names
 * the target. The sheet or category link points at the object itself, and sort keeps the user's
 * order.
 */
package app.content.model

import io.realm.RealmObject

/**
 * A favourite of one app: a sheet (optionally one of its occurrences) or a category, named by its
 * type and id, linked to the object while it exists, and kept in the user's order (sort).
 */
open class Favorite(
    var appId: Long = 0,
    var type: String = "",
    var typeId: String = "",
    var sheetOccurrenceId: String? = null,
    var sort: Int = 0,
    var sheet: ContentItem? = null,
    var category: Category? = null
) : RealmObject() {
    // The name the cart and list screens read the sheet under
    val contentItem: ContentItem? get() = sheet

    /**
     * Every alias returns one of just two strings, so a favourite saved through one form matches
     * queries written with another. categoryKey() is the same as categoryType.
     */
    companion object {
        val sheetType = "sheet"
        val categoryType = "category"
        // The other forms the callers use for the two types
        val FAVORITE_TYPE_SHEET = sheetType
        fun sheetType() = sheetType
        fun categoryType() = categoryType
        fun categoryKey() = categoryType
    }
}
