/*
 * Keeps the device's OneSignal tags in step with app state. Each update first fetches the current
 * tags asynchronously through OneSignal.getTags, compares them in the callback and sends only when
 * something differs. The exception is the app-data path, where any read failure leads to a send.
 * App id, language and platform are written under fixed keys, and user groups as "Group_"-prefixed
 * keys.
 */
package com.mirivia.app720.helper

import timber.log.Timber
import com.onesignal.OneSignal
import org.json.JSONObject

object OneSignalHelper {

    private val TAG = "OneSignalHelper"
    private val APP_ID_KEY = "appId"
    private val LANGUAGE_KEY = "language"
    private val PLATFORM_KEY = "platform"

    fun getTag(): String {
        return TAG
    }

    fun getAppIdKey(): String {
        return APP_ID_KEY
    }

    fun getLanguageKey(): String {
        return LANGUAGE_KEY
    }

    fun getPlatformKey(): String {
        return PLATFORM_KEY
    }

    /**
     * Hands the fetched tags to GeofenceTagRemover, which deletes the tags that carry the geofence
     * prefix.
     */
    fun removeGroupTags() {
        var handler = GeofenceTagRemover
        OneSignal.getTags(handler)
    }

    private fun updateAppData(appId: Long, language: String, platform: String) {
        val newTags = JSONObject()
        // appId is stored as a number and the other two values as strings. All three keys are
        // overwritten together.
        newTags.put(APP_ID_KEY, appId)
        newTags.put(LANGUAGE_KEY, language)
        newTags.put(PLATFORM_KEY, platform)
        OneSignal.sendTags(newTags)
        Timber.tag(TAG).d("updateAppData - newTags : $newTags")
    }

    fun updateLanguageAndPlatform(appId: Long, currentLanguage: String, platform: String) {
        OneSignal.getTags(object : OneSignal.GetTagsHandler {
            override fun tagsAvailable(tags: JSONObject?) {
                Timber.tag(TAG).d("updateAppData - tags : $tags")

                try {
                    // An empty currentLanguage short-circuits the check, so it neither reads tags
                    // nor updates, and it logs "same".
                    if ((currentLanguage.length > 0)
                        && ((tags!!.getLong(APP_ID_KEY) != appId)
                                || (tags!!.getString(LANGUAGE_KEY) != currentLanguage)
                                || (tags!!.getString(PLATFORM_KEY) != platform))
                    ) {
                        updateAppData(appId, currentLanguage, platform)
                    } else {
                        Timber.tag(TAG).d("updateAppData - same")
                    }
                } catch (e: Exception) {
                    Timber.tag(TAG).d(e.message ?: "")
                    updateAppData(appId, currentLanguage, platform)
                }
            }
        })
    }

    /**
     * newGroupsSorted must already be sorted, because it is compared against the sorted current
     * groups.
     */
    fun updateUserGroups(newGroupsSorted: List<String>) {
        OneSignal.getTags(object : OneSignal.GetTagsHandler {
            override fun tagsAvailable(tags: JSONObject?) {
                val keys: Iterator<String>? = tags?.keys()

                val newTags = JSONObject()

                // collect the current groups and reset their tags
                val currentGroups = mutableListOf<String>()
                if (keys != null) {
                    while (keys.hasNext()) {
                        val key = keys.next()
                        if (key.startsWith("Group_")) {
                            currentGroups.add(key.substringAfter("Group_"))
                            // Every existing group tag is first queued for deletion with an empty
                            // value. New groups then overwrite their entries with "true". Example:
                            // current a, b and new a, c send Group_a=true, Group_b="",
                            // Group_c=true.
                            newTags.put(key, "")
                        }
                    }
                }
                // When the group lists are equal, nothing is sent, including the queued deletions.
                if (currentGroups.sorted() != newGroupsSorted) {
                    newGroupsSorted.forEach { newGroup ->
                        newTags.put("Group_$newGroup", "true")
                    }

                    if (newTags.length() > 0) {
                        OneSignal.sendTags(newTags)
                        Timber.tag(TAG).d("updateUserGroups - newTags : $newTags")
                    } else {
                        Timber.tag(TAG).d("updateUserGroups - empty tags")
                    }
                } else {
                    Timber.tag(TAG).d("updateUserGroups - same")
                }
            }
        })
    }
}
