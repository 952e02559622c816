package com.mirivia.app720.notification

import android.content.Context
import android.content.Intent
import app.data.dao.AppDao
import app.download.queryAppPreference
import com.mirivia.app720.PreferenceManager
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.splash.SplashActivity
import com.onesignal.OSNotificationOpenResult
import com.onesignal.OneSignal
import io.realm.Realm

/**
 * Opens the screen a notification links to.
 *
 * The notification's additional data is read for the keys:
 *
 *  "link_type": "none"|"sheet"|"category"|"gallery"|"survey"|"message",
 *  "link_id": ID of the linked item
 *
 */
class NotificationLinkHandler(private val applicationContext: Context, myPreferenceManager: PreferenceManager) : OneSignal.NotificationOpenedHandler {

    override fun notificationOpened(result: OSNotificationOpenResult)
    {
        val additionalData = result.notification.payload.additionalData
        // Missing keys give null, which createLinkIntent passes on unchanged.
        val linkType = additionalData.optString(LINK_TYPE_KEY, null)
        val linkId = additionalData.optString(LINK_ID_KEY, null)
        // The intent carries FLAG_ACTIVITY_NEW_TASK, which starting from an application context
        // needs.
        applicationContext.startActivity(createLinkIntent(applicationContext, linkType, linkId))
    }

    companion object {
        private const val SHEET_TYPE = "sheet"
        private const val LINK_TYPE_KEY = "link_type"

        private const val NONE_TYPE = "none"
        private const val MESSAGE_TYPE = "message"
        private const val CATEGORY_TYPE = "category"
        private const val GALLERY_TYPE = "gallery"
        private const val SURVEY_TYPE = "survey"
        private const val LINK_ID_KEY = "link_id"

        private const val DEFAULT_CHANNEL_ID = "android.group.channel.id.default"

        fun getSheetType(): String {
            return SHEET_TYPE
        }

        fun getNoneType(): String {
            return NONE_TYPE
        }
        fun getMessageType(): String {
            return MESSAGE_TYPE
        }
        fun getCategoryType(): String {
            return CATEGORY_TYPE
        }
        fun getGalleryType(): String {
            return GALLERY_TYPE
        }
        fun getSurveyType(): String {
            return SURVEY_TYPE
        }

        fun getDefaultChannelId(): String {
            return DEFAULT_CHANNEL_ID
        }

        /**
         * Creates an Intent from the link type and ID
         * @param applicationContext application context
         * @param type type of the link
         * @param id link ID
         * @return Intent, or one for the splash screen if it could not be created
         */
        fun createLinkIntent(applicationContext: Context, type: String?, id: String?): Intent? {
            // Falls back to the splash screen when any step below throws.
            var realm: Realm? = null
            var intent: Intent? = null
            try {
                // This Realm instance must be closed on every path, hence the finally block.
                realm = Realm.getDefaultInstance()
                val repository = AppDao(realm)
                val data = repository.realm.queryAppPreference().findFirst()
                // Without a stored business profile the link is dropped and the splash screen
                // opens instead.
                if (data != null) {
                    intent = AppActivity.createIntent(applicationContext, type, id)
                    // The category makes intents for different links differ for
                    // Intent.filterEquals, e.g. "sheet-42"; missing values give "null-null".
                    intent.addCategory("$type-$id")
                    // CLEAR_TOP reuses an existing instance of the target activity and clears the
                    // activities above it.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                } else {
                    intent = Intent(applicationContext, SplashActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                }
            } catch (e: Exception) {
                // Do nothing
            } finally {
                realm?.close()
            }
            return intent ?: Intent(applicationContext, SplashActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            }
        }

    }
}
