/*
 * Defines the Realm record for an ad. Its kind and display place are plain strings compared
 * against the companion's values. Its visibility window is a nullable from/to pair, and its links
 * to categories and sheets are Realm lists.
 */
package app.content.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

/**
 * An ad (image or video), shown from one date to another in the places its display type names, on
 * the categories and sheets it is linked to.
 */
open class Ad(
    @PrimaryKey var id: Long = 0,
    var type: String = typeImage,
    var displayType: String = "",
    var active: Boolean = false,
    var from: Date? = null,
    var to: Date? = null,
    // Place among the items of a list
    var position: Int = 0,
    var url: String = "",
    var imageUrl: String = "",
    var imageFileName: String = "",
    var videoUrl: String = "",
    var videoFileName: String = "",
    var categories: RealmList<Category> = RealmList(),
    var sheets: RealmList<ContentItem> = RealmList()
) : RealmObject() {
    /**
     * The type and displayType fields hold these strings. A new Ad starts with typeImage and an
     * empty display type.
     */
    companion object {
        val typeImage = "image"
        val typeImagePopup = "image_popup"
        val typeVideo = "video"

        val DISPLAY_TYPE_CATEGORY = "category"
        val DISPLAY_TYPE_SLIDER = "slider"
        val DISPLAY_TYPE_FULL_CATEGORY = "full_category"
        val DISPLAY_TYPE_CATEGORY_LISTING = "category_listing"
        val DISPLAY_TYPE_FULL_SHEET = "full_sheet"
    }
}
