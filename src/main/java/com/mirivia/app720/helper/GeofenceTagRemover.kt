/*
 * Receives the user's OneSignal tags and deletes each one whose key starts with the geofence
 * request-id prefix, by sending those keys with empty values, which OneSignal treats as removal.
 */
package com.mirivia.app720.helper

import com.mirivia.app720.app.features.geofence.GeofenceHelper
import com.onesignal.OneSignal
import org.json.JSONObject

internal object GeofenceTagRemover : OneSignal.GetTagsHandler {
    override fun tagsAvailable(tags: JSONObject?) {
        val keys: Iterator<String>? = tags?.keys()

        // clear every geofence tag
        val newTags = JSONObject()
        if (keys != null) {
            while (keys.hasNext()) {
                val key = keys.next()
                if (key.startsWith(GeofenceHelper.getRequestIdPrefix())) {
                    newTags.put(key, "")
                }
            }
        }
        // Nothing is sent when no key matched or when tags was null.
        if (newTags.length() > 0) {
            OneSignal.sendTags(newTags)
        }
    }
}
