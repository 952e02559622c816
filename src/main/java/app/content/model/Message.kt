/*
 * Realm record for one wall message. type defaults to the notification type and actionType to
 * "none", while relatedId names the content the action refers to. Its seen flag is lost when the
 * message is replaced, which is why MessageState keeps a copy by id.
 */
package app.content.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

/**
 * A message of the app's wall: a notification (with an optional image and action) or a log entry.
 */
open class Message(
    @PrimaryKey var id: String = "",
    var type: String = typeNotification,
    var title: String = "",
    var body: String = "",
    var created: Date? = null,
    var active: Boolean = false,
    var seen: Boolean = false,
    var imageUrl: String = "",
    var imageName: String = "",
    var imageTitle: String = "",
    var zoomImageUrl: String = "",
    // What opening the message does, on which content
    var actionType: String = defaultActionType,
    var actionTitle: String = "",
    var relatedId: String = "",
    var groupsAllOf: RealmList<Group> = RealmList(),
    var groupsOneOf: RealmList<Group> = RealmList()
) : RealmObject() {
    companion object {
        // Message types
        val typeNotification = "notification"

        // Action types
        val defaultActionType = "none"
        /**
         * Action types. typeSheet and typeCategory match the strings of Favorite.sheetType and
         * categoryType.
         */
        val typeSheet = "sheet"
        val typeSheetImage = "sheet_image"
        val typeCategory = "category"
        val typeImage = "image"
        val typeVideo = "video"
        val typeQuizz = "quizz"
    }
}
