/*
 * Wraps the app's private SharedPreferences file in typed getters and setters for sync times,
 * per-app language and install date, seen ads, geofence state and favorite notification ids. Every
 * write goes through apply, so it is saved to disk asynchronously, while later reads through the
 * same preferences object already see the new value. Absent keys fall back to fixed defaults: 0
 * for times, false for flags and empty collections for sets. Per-app and per-geofence keys are
 * formed by appending the id to a fixed prefix.
 */
package com.mirivia.app720

import android.content.Context
import android.content.SharedPreferences
import java.util.Date
import java.util.Locale
import java.util.UUID

class PreferenceManager(applicationContext: Context)  {
    companion object {
        private const val KEY_USER_UUID = "APP360_PREFERENCE_USER_UUID"
        private const val KEY_LAST_APPS_UPDATE_TIME = "APP360_PREFERENCE_LAST_APPS_UPDATE_TIME_IN_SECONDS"
        private const val KEY_LAST_NEW_APP_VERSION_DIALOG_OPENED = "APP360_PREFERENCE_LAST_NEW_APP_VERSION_DIALOG_OPENED"
        private const val KEY_APP_LANG = "APP360_PREFERENCE_APP_CURRENT_LANG_FOR_SPECIFIC_APP"
        private const val KEY_NEED_REFRESH_GEOFENCES = "APP360_PREFERENCE_NEED_REFRESH_GEOFENCES"
        private const val KEY_LAST_GEOFENCES_ADDED = "APP360_PREFERENCE_LAST_GEOFENCES_ADDED"
        private const val KEY_AD_SEEN_THIS_SESSION = "APP360_PREFERENCE_AD_ALREADY_SEEN_THIS_SESSION"
        private const val KEY_LAST_GEOFENCES_NOTIFICATION = "APP360_PREFERENCE_LAST_GEOFENCES_NOTIFICATION_RECEIVED"
        private const val KEY_SHOULD_MIGRATE_MESSAGE_SEEN = "APP360_PREFERENCE_SHOULD_MIGRATE_MESSAGE_SEEN"
        private const val KEY_INSTALL_DATE = "APP360_PREFERENCE_INSTALL_DATE"
        private const val KEY_NOTIFICATIONS_FAVORITES = "APP360_PREFERENCE_NOTIFICATIONS_FAVORITES_SHEETS"
    }

    private val preferences = applicationContext.getSharedPreferences("App360v2", Context.MODE_PRIVATE)

    /**
     * Generated on the first call and stored, so later calls return the same id.
     */
    fun getUserUuid(): String {
        var uuid = preferences.getString(KEY_USER_UUID, null)
        if(uuid == null) {
            uuid = UUID.randomUUID().toString()
            val editor = preferences.edit()
            editor.putString(KEY_USER_UUID, uuid)
            editor.apply()
        }
        return uuid
    }

    /**
     * Holds 0 when no sync has been recorded yet.
     */
    val lastAppsUpdateTime: Long get() = preferences.getLong(KEY_LAST_APPS_UPDATE_TIME, 0)
    val lastNewAppVersionDialogOpened: Long get() = preferences.getLong(KEY_LAST_NEW_APP_VERSION_DIALOG_OPENED, 0)

    fun getLanguageForApp(appId: Long): String {
        // The key is the prefix followed by the id, so app 42 reads KEY_APP_LANG plus "42"; the
        // default is the device language code.
        return preferences.getString(KEY_APP_LANG + appId, Locale.getDefault().language) ?: Locale.getDefault().language
    }

    fun isAdSeenThisSession(ad: String): Boolean {
        return seenAds.contains(ad)
    }
    /**
     * Empty when the key is absent or has been cleared.
     */
    val seenAds: Set<String> get() = preferences.getStringSet(KEY_AD_SEEN_THIS_SESSION, emptySet()) ?: emptySet()

    fun setNeedRefreshGeofences(needs: Boolean) {
        val editor = preferences.edit()
        editor.putBoolean(KEY_NEED_REFRESH_GEOFENCES, needs)
        editor.apply()
    }
    fun isNeedRefreshGeofences(): Boolean { return preferences.getBoolean(KEY_NEED_REFRESH_GEOFENCES, false) }

    val lastGeofencesAdded: List<String> get() {
        // Stored as a set, so the order and duplicates of the list passed to setLastGeofencesAdded
        // are lost.
        return preferences.getStringSet(KEY_LAST_GEOFENCES_ADDED, null)?.toList() ?: emptyList()
    }

    fun clearSeenAds() {
        val editor = preferences.edit()
        // Writing null removes the key, so seenAds falls back to an empty set.
        editor.putStringSet(KEY_AD_SEEN_THIS_SESSION, null)
        editor.apply()
    }

    fun addSeenAd(ad: String) {
        val editor = preferences.edit()
        val adsSeen = seenAds
        if(!adsSeen.contains(ad)) {
            // A set returned by getStringSet must not be modified, so a new collection is built
            // and written instead.
            val ads = mutableListOf<String>()
            ads.addAll(adsSeen)
            ads += ad
            editor.putStringSet(KEY_AD_SEEN_THIS_SESSION, ads.toSet())
        }
        editor.apply()
    }

    fun getInstallDate(appId: Long): Long {
        var installDate = preferences.getLong(KEY_INSTALL_DATE+appId, 0)
        // 0 means the app was never stamped: the first call records the current time in seconds,
        // and later calls return that value.
        if(installDate == 0L) {
            installDate = Date().time/1000
            val editor = preferences.edit()
            editor.putLong(KEY_INSTALL_DATE+appId, installDate)
            editor.apply()
        }

        return installDate
    }

    fun setAppLanguage(appId: Long, lang: String) {
        val editor = preferences.edit()
        editor.putString(KEY_APP_LANG + appId, lang)
        editor.apply()
    }

    fun setLastAppsUpdateTime(timeInSeconds: Long) {
        val editor = preferences.edit()
        editor.putLong(KEY_LAST_APPS_UPDATE_TIME, timeInSeconds)
        editor.apply()
    }

    fun setLastGeofencesAdded(lastGeofencesAdded: List<String>?) {
        val editor = preferences.edit()
        // A null list removes the key.
        editor.putStringSet(KEY_LAST_GEOFENCES_ADDED, lastGeofencesAdded?.toSet())
        editor.apply()
    }

    fun getGeofenceNotificationTime(geofenceId: String): Long {
        // The key is the prefix, an underscore and the geofence id; the value is 0 when never set.
        return preferences.getLong(KEY_LAST_GEOFENCES_NOTIFICATION + "_" + geofenceId, 0)
    }

    fun setGeofenceNotificationTime(geofenceId: String, time: Long) {
        val editor = preferences.edit()
        editor.putLong(KEY_LAST_GEOFENCES_NOTIFICATION + "_" + geofenceId, time)
        editor.apply()
    }

    fun setShouldMigrateMessageSeen(should: Boolean) {
        val editor = preferences.edit()
        editor.putBoolean(KEY_SHOULD_MIGRATE_MESSAGE_SEEN, should)
        editor.apply()
    }

    fun getFavoritesNotificationIds(): List<Int> {
        // Ids are stored as strings and parsed back with toInt, which throws on a non-numeric
        // entry.
        return (preferences.getStringSet(KEY_NOTIFICATIONS_FAVORITES, emptySet()) ?: emptySet()).map { it.toInt() }
    }

    fun setFavoritesNotificationIds(notificationIds: List<Int>) {
        val editor = preferences.edit()
        // Stored as a set, so duplicates collapse and order is lost: [3, 3, 7] comes back as 3 and
        // 7 in any order.
        editor.putStringSet(KEY_NOTIFICATIONS_FAVORITES, notificationIds.map { it.toString() }.toSet())
        editor.apply()
    }
    fun isShouldMigrateMessageSeen(): Boolean { return preferences.getBoolean(KEY_SHOULD_MIGRATE_MESSAGE_SEEN, false)}

    fun setLastNewAppVersionDialogOpened() {
        val editor = preferences.edit()
        // Stores milliseconds, whereas the apps update time and the install dates are kept in
        // seconds.
        editor.putLong(KEY_LAST_NEW_APP_VERSION_DIALOG_OPENED, Date().time)
        editor.apply()
    }
}
