package app.content.model

import io.realm.RealmObject

/**
 * The notification a geofence sends, and the content it opens.
 */
open class Notification2(
    var title: String? = null,
    var text: String? = null,
    var linkId: String? = null,
    var linkType: String? = null
) : RealmObject()
