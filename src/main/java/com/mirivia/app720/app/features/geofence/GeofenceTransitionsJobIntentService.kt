/*
 * Handles geofence transition intents that GeofenceBroadcastReceiver enqueues as background work.
 * Each triggering geofence is checked against the ids of the currently active, allowed
 * geotifications. ENTER or DWELL on a valid id sets a OneSignal tag named after the request id,
 * while EXIT, or any id no longer valid, deletes it. ENTER and EXIT also look the geotification up
 * in Realm through GeofenceTransitionTask and may post a local notification. That notification is
 * throttled per request id and direction, using times stored in PreferenceManager.
 */
package com.mirivia.app720.app.features.geofence

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import com.mirivia.app720.MyApplication
import com.mirivia.app720.PreferenceManager
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.helper.RealmHelper
import com.mirivia.app720.notification.NotificationLinkHandler
import com.mirivia.app720.util2.createNotificationChannel
import com.mirivia.theswanhotelcollection.R
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent
import com.onesignal.OneSignal
import app.content.model.Condition
import app.content.model.Notification2
import app.data.dao.AppDao
import app.download.queryAppPreference
import timber.log.Timber
import java.util.Calendar
import org.json.JSONException

/**
 * Listener for geofence transition changes.
 *
 * This class receives geofence transition events from the GeofencingApi, filter them and decide what to do.
 */
class GeofenceTransitionsJobIntentService : JobIntentService() {
    override fun onHandleWork(intent: Intent) {
        val geofencingEvent = GeofencingEvent.fromIntent(intent)

        //Ici des erreurs sont possible, les plus courantes se trouve dans
        //la classe GeofenceStatusCodes.
        if (geofencingEvent.hasError()) {
            // Error events stop here: no tag or notification is touched, and the code is only
            // logged as a readable message.
            val errorMessage = getErrorMessage(this, geofencingEvent.errorCode)
            Timber.tag(LOG_TAG).d(errorMessage)
            return
        }

        // Read once per event. A geofence still registered with the system whose geotification has
        // since become inactive or filtered out is missing here and is treated as no longer valid.
        val allowedIds = GeofenceHelper.getGeofenceIds()

        // Get the transition type.
        val geofenceTransition = geofencingEvent.geofenceTransition

        /** update the OneSignal tags, removing those of geofences no longer valid */
        val triggeringGeofences = geofencingEvent.triggeringGeofences
        // ENTER and EXIT make two passes. The first updates tags; the second looks each
        // geotification up for a notification. The second pass does not consult allowedIds, so it
        // depends only on finding the geotification by id.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            for (geofence in triggeringGeofences) {
                val requestId = geofence.requestId
                // Request ids without the prefix are ignored in every branch.
                if (requestId.startsWith(GeofenceHelper.getRequestIdPrefix())) {
                    try {
                        // An id missing from allowedIds has its tag deleted even on ENTER, so an
                        // outdated registration never sets the tag.
                        if (!allowedIds.contains(geofence.requestId)) {
                            //geofences no longer valid
                            Timber.tag(LOG_TAG).d("Geofence (" + geofence.requestId + ") GEOFENCE_TRANSITION_EXIT")
                            OneSignal.deleteTag(geofence.requestId)
                        } else {
                            Timber.tag(LOG_TAG).d("Geofence (" + geofence.requestId + ") valid")
                            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                                Timber.tag(LOG_TAG).d("Geofence (" + geofence.requestId + ") GEOFENCE_TRANSITION_ENTER")
                                OneSignal.sendTag(geofence.requestId, "true")
                            } else {
                                Timber.tag(LOG_TAG).d("Geofence (" + geofence.requestId + ") GEOFENCE_TRANSITION_EXIT")
                                OneSignal.deleteTag(geofence.requestId)
                            }
                        }
                    } catch (e: Exception) {
                    }

                }
            }

            /** display local notifications */
            for (geofence in triggeringGeofences) {
                val requestId = geofence.requestId
                if (requestId.startsWith(GeofenceHelper.getRequestIdPrefix())) {
                    val geoId = try {
                        // Strips the prefix and parses the rest; for example, "Geotification_42"
                        // gives 42. A suffix that is not a number yields null, and the geofence is
                        // skipped.
                        java.lang.Long.parseLong(requestId.substring(GeofenceHelper.getRequestIdPrefix().length, requestId.length))
                    } catch (e: Exception) {
                        null
                    }
                    if (geoId != null) {
                        RealmHelper.executeInRealm(GeofenceTransitionTask(geoId, geofenceTransition, requestId))
                    }
                }
            }
        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            // DWELL only sets or clears tags and never posts a notification. A valid id sets the
            // tag like ENTER does, which also covers devices already inside when the geofence was
            // added, since the request uses an initial DWELL trigger.
            for (geofence in triggeringGeofences) {
                val requestId = geofence.requestId
                if (requestId.startsWith(GeofenceHelper.getRequestIdPrefix())) {
                    val geoId = try {
                        java.lang.Long.parseLong(requestId.substring(GeofenceHelper.getRequestIdPrefix().length, requestId.length))
                    } catch (e: Exception) {
                        null
                    }
                    // Unlike the ENTER/EXIT tag pass, an id whose suffix does not parse gets no
                    // tag change here.
                    if (geoId != null) {
                        try {
                            if (!allowedIds.contains(geofence.requestId)) {
                                //geofences no longer valid
                                Timber.tag(LOG_TAG).d("Geofence Invalid (" + geofence.requestId + ") GEOFENCE_TRANSITION_DWELL")
                                OneSignal.deleteTag(geofence.requestId)
                            } else {
                                Timber.tag(LOG_TAG).d("Geofence Valid (" + geofence.requestId + ") GEOFENCE_TRANSITION_DWELL")
                                OneSignal.sendTag(geofence.requestId, "true")
                            }
                        } catch (e: JSONException) {
                        }
                    }

                }
            }
        } else {
            // Log the error.
            Timber.tag(LOG_TAG).e(getString(R.string.geofence_transition_invalid_type, geofenceTransition))
        }
    }

    /**
     * Inner, so it can reach the service's application and applicationContext. Entering uses the
     * geotification's startOperator as notification content and leaving uses endOperator, only
     * when that content has non-empty text. geo.maxCount is passed on as the throttle value.
     */
    inner class GeofenceTransitionTask(val id: Long, val transition: Int, val requestId: String) : (AppDao) -> Unit {

        override operator fun invoke(dao: AppDao) {
            val geo = dao.geotificationQueries.findGeotification(id)
            if (geo != null) {
                if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    val operator = geo.startOperator
                    if (operator != null && operator.text != null && operator.text!!.length > 0) {
                        // The application is cast to MyApplication to reach the PreferenceManager
                        // holding the last notification times.
                        val preferenceManager = (application as MyApplication).preferenceManager
                        showGeofenceNotification(applicationContext, preferenceManager, dao, operator, geo.maxCount, true, requestId)
                    }
                } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    val operator = geo.endOperator
                    if (operator != null && operator.text != null && operator.text!!.length > 0) {
                        val preferenceManager = (application as MyApplication).preferenceManager
                        showGeofenceNotification(applicationContext, preferenceManager, dao, operator, geo.maxCount, false, requestId)
                    }
                }
            }
        }
    }

    companion object {

        /**
         * JobIntentService requires the same job id for every enqueueWork call that targets this
         * class.
         */
        val jobId = 573

        private val LOG_TAG = "GeofenceTrans"

        /**
         * Enqueues the intent to be handled by this service.
         */
        fun enqueueWork(context: Context, intent: Intent) {
            JobIntentService.enqueueWork(context, GeofenceTransitionsJobIntentService::class
                    .java, jobId, intent)
        }

        /**
         * Gets a string error message for a Geofence error code.
         */
        fun getErrorMessage(context: Context, errorCode: Int): String {
            // Three known GeofenceStatusCodes map to specific strings; every other code gets the
            // generic unknown-error text.
            val resources = context.resources
            when (errorCode) {
                GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE -> return resources.getString(R.string.geofence_not_available)
                GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES -> return resources.getString(R.string.geofence_too_many_geofences)
                GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS -> return resources.getString(R.string.geofence_too_many_pending_intents)
                else -> return resources.getString(R.string.unknown_geofence_error)
            }
        }

        /**
         * Posts a notification only if the app preference record exists with a non-zero localId,
         * the throttle allows it, and the link resolves to an intent. The send time is stored only
         * after posting, so a skipped or unlinkable notification never starts the delay.
         */
        fun showGeofenceNotification(applicationContext: Context, myPreferenceManager: PreferenceManager, dao: AppDao, notification: Notification2, maxCount: Int, isEnter: Boolean, requestId: String) {
            // Without this record nothing is shown or stored.
            val bp = dao.realm.queryAppPreference().findFirst()

            if (bp != null) {
                val isSendNotification: Boolean

                val bpId = bp.localId

                val cal = Calendar.getInstance()
                val currentTimeMillis = cal.timeInMillis

                // Separate keys, for example "Geotification_42_in" and "Geotification_42_out",
                // throttle entering and leaving independently.
                val key = requestId + "_" + if (isEnter) "in" else "out"
                // Condition.DEFAULT ignores this stored time entirely. A maxCount matching neither
                // constant sends only when it is positive and that many hours have passed since
                // this time.
                val lastPush = myPreferenceManager.getGeofenceNotificationTime(key)
                val linkId: String? = notification.linkId
                val linkType: String? = notification.linkType
                val title: String? = notification.title
                val text: String? = notification.text

                // maxCount is the minimal delay in hours between two notifications
                isSendNotification = bpId != 0L && (
                        maxCount == Condition.UNSET && lastPush == 0L
                                || maxCount == Condition.DEFAULT
                                || maxCount > 0 && lastPush + maxCount * 3600000L < currentTimeMillis
                        )


                // Example: with maxCount 3, a push at 10:00 blocks the next one until after 13:00
                // (3 × 3,600,000 ms). Condition.UNSET (once) sends only while the stored time is still 0.
                if (isSendNotification) {


                    // If no intent comes back, nothing is posted and the time is not stored.
                    val resultIntent = NotificationLinkHandler.createLinkIntent(applicationContext, linkType, linkId)


                    if (resultIntent != null) {
                        // The stack builder object will contain an artificial back stack for the
                        // started Activity.
                        // This ensures that navigating backward from the Activity leads out of
                        // your application to the Home screen.
                        val stackBuilder = TaskStackBuilder.create(applicationContext)
                        // Adds the back stack for the Intent (but not the Intent itself)
                        stackBuilder.addParentStack(AppActivity::class.java)
                        // Adds the Intent that starts the Activity to the top of the stack
                        stackBuilder.addNextIntent(resultIntent)
                        // Request code 0 is shared by every notification, so a PendingIntent
                        // matching an earlier one is reused with FLAG_UPDATE_CURRENT replacing its
                        // extras. It is immutable because, unlike the geofence PendingIntent,
                        // nothing is filled into it when sent.
                        val resultPendingIntent = stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_UPDATE_CURRENT
                                        .or(PendingIntent.FLAG_IMMUTABLE)
                        )


                        // From API 26 a notification posted to a channel id that does not exist is
                        // not shown. The builder below posts to this same "Geotification" id.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            applicationContext.createNotificationChannel(
                                    "Geotification",
                                    "Geofencing",
                                    NotificationManager.IMPORTANCE_DEFAULT,
                                    true,
                                    NotificationLinkHandler.getDefaultChannelId(),
                                    applicationContext.getString(R.string.text_default)
                            )

                        }

                        val mBuilder = NotificationCompat.Builder(applicationContext, "Geotification")
                        mBuilder.setDefaults(-0x1).setPriority(0).setWhen(System.currentTimeMillis())
                                .setStyle(NotificationCompat.BigTextStyle()).setContentTitle(title).setContentText(text)
                                .setContentIntent(resultPendingIntent)
                                .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                                .setColor(Color.parseColor(bp.backgroundColor))
                                .setAutoCancel(true)

                        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                        // Notification id 0 is used for every geofence notification, so a new one
                        // replaces any earlier one still shown.
                        notificationManager.notify(0, mBuilder.build())


                        val date = Calendar.getInstance()
                        // Stored after notify, so the next check for this key measures the delay
                        // from this push. With Condition.UNSET, any non-zero stored time blocks
                        // further pushes for this key.
                        myPreferenceManager.setGeofenceNotificationTime(key, date.timeInMillis)

                    }
                }
            }
        }
    }
}
