/*
 * Schedules local reminders for favorited event occurrences using AlarmManager broadcasts to
 * NotificationPublisher, and cancels the previous set first. rescheduleFavorites reads the
 * business profile and favorites, cancels the request codes saved in the preference manager, and
 * calls scheduleFavoriteNotifications, which builds each Notification up front and places it in
 * the broadcast intent. The request codes it returns are saved, so the next call can cancel
 * exactly those alarms. Each upcoming occurrence can get up to two alarms: 30 minutes before, when
 * it has an hour, and 18:00 the day before.
 */
package com.mirivia.app720.helper

import timber.log.Timber
import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.core.app.AlarmManagerCompat
import androidx.core.app.NotificationCompat
import app.content.model.BusinessProfile
import app.content.model.ContentItem
import app.content.model.Favorite
import app.data.dao.AppDao
import app.download.queryAppPreference
import com.mirivia.app720.MyApplication
import com.mirivia.app720.NotificationPublisher
import com.mirivia.theswanhotelcollection.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object NotificationHelper {

    private val TAG = "NotificationHelper"

    fun getTag(): String {
        return TAG
    }

    /**
     * Rebuilds each PendingIntent with the same component, category and request code used when
     * scheduling. PendingIntent matching ignores extras, so these match the stored alarms without
     * the Notification payload.
     */
    private fun cancelAlarms(context: Context, ids: List<Int>) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        for (i in ids) {
            val notificationIntent = Intent(context, NotificationPublisher::class.java)
            // The category is part of intent matching, so it must stay the same as in
            // scheduleFavoriteNotifications, or the cancel would miss.
            notificationIntent.addCategory(NotificationPublisher.NotificationKind.FAVORITES.name)
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                i, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT
                    .or(PendingIntent.FLAG_IMMUTABLE)
            )
            alarmManager.cancel(pendingIntent)
        }
    }

    private fun createNotificationChannel(context: Context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.getString(R.string.channel_favorite_name)
            val description = ""
            val importance = NotificationManager.IMPORTANCE_HIGH
            // The id "channel_favorites" must match the channel passed to
            // NotificationCompat.Builder in buildNotification.
            val channel = NotificationChannel("channel_favorites", name, importance).apply {
                this.description = description
            }
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    @SuppressLint("Range")
    private fun buildNotification(
        context: Context,
        businessProfile: BusinessProfile,
        item: ContentItem, block: (builder: NotificationCompat.Builder) -> Unit
    ): Notification {

        val builder = NotificationCompat.Builder(context, "channel_favorites").apply {
            setStyle(NotificationCompat.BigTextStyle())
            setContentTitle(item.title)
            // The block runs after style and title but before auto-cancel, icon and color, so
            // callers can add text and a timeout, while those last three always come from here.
            block(this)
            setAutoCancel(true)
            setSmallIcon(R.drawable.ic_stat_onesignal_default)
            // Color.parseColor throws IllegalArgumentException if backgroundColor is not a color
            // string it can parse.
            setColor(Color.parseColor(businessProfile.backgroundColor))
        }
        return builder.build()
    }

    /**
     * Returns the request codes of the scheduled alarms: notificationId for the 30-minute alarm,
     * notificationId + 1 for the day-before one.
     */
    private fun scheduleFavoriteNotifications(
        businessProfile: BusinessProfile, context: Context,
        favorites: List<Favorite>
    ): List<Int> {
        this.createNotificationChannel(context)
        // This only advances for favorites that get past the skip checks below, so skipped
        // favorites use no ids.
        var requestCode = 0
        // favorite notification ids start at 10000
        val notificationIds = mutableListOf<Int>()
        val now = Date()
        // One Calendar is shared by both alarms of every favorite. Each alarm sets calendar.time
        // from occurrence.timeStart again, so earlier shifts don't carry over.
        val calendar = Calendar.getInstance()
        // Uses the default locale, so the weekday and month names follow the device language.
        val format = SimpleDateFormat("EEEE d MMM")
        for (favorite in favorites) {
            val occurrenceId = favorite.sheetOccurrenceId ?: continue
            val contentItem = favorite.contentItem ?: continue
            val occurrence = contentItem.occurrences.firstOrNull { it.id == occurrenceId }
                ?: continue
            // An occurrence that has already started gets neither alarm.
            if (occurrence.timeStart < now) {
                continue
            }

            // Two codes per favorite, so the first favorite gets id 10000 (and 10001), the next 10002.
            val notificationId = 2 * requestCode++ + 10000

            // if there is a hour for an occurrence we can schedule the notification 30 minutes before the event even for today
            val hour = occurrence.hour
            if (hour != null) {
                calendar.time = occurrence.timeStart
                calendar.plusMinutes(-30)
                // If 30 minutes before the start has already passed, there is no 30-minute alarm,
                // but the day-before alarm below is still checked. Example: start 10:20, now
                // 10:00, alarm 09:50 is in the past, so it is skipped.
                if (calendar.time > now) {
                    // The code is recorded as soon as the alarm is due, so rescheduleFavorites can
                    // cancel it later.
                    notificationIds.add(notificationId)

                    val notification = buildNotification(context, businessProfile, contentItem) { builder ->

                        val content = context.getString(R.string.notification_favorite_content_hour, hour)
                        Timber.tag(TAG).d(
                            "Title: ${contentItem.subtitle}, " +
                                    "content: ${content}, notificationId: ${notificationId}, " +
                                    "requestCode: ${notificationId}, " +
                                    "date: ${calendar.time}"
                        )
                        // The notification times out at occurrence.startDate. Example: startDate
                        // 20:00 and alarm 19:30 give 1,800,000 ms.
                        builder.setTimeoutAfter(occurrence.startDate.time - calendar.time.time)
                        builder.setContentText(content)
                    }

                    val notificationIntent = Intent(context, NotificationPublisher::class.java)
                    notificationIntent.putExtra(NotificationPublisher.notificationIdExtra, notificationId)
                    notificationIntent.putExtra(NotificationPublisher.notificationExtra, notification)
                    notificationIntent.addCategory(NotificationPublisher.NotificationKind.FAVORITES.name)
                    // FLAG_UPDATE_CURRENT replaces the extras of a matching existing
                    // PendingIntent, so a reschedule refreshes the content. FLAG_IMMUTABLE meets
                    // the mutability-flag requirement of newer Android versions.
                    val pendingIntent = PendingIntent.getBroadcast(
                        context,
                        notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT
                            .or(PendingIntent.FLAG_IMMUTABLE)
                    )
                    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    // RTC_WAKEUP fires at wall-clock time and wakes the device.
                    // setAndAllowWhileIdle may fire during Doze but is not exact.
                    AlarmManagerCompat.setAndAllowWhileIdle(
                        alarmManager, AlarmManager.RTC_WAKEUP,
                        calendar.time.time, pendingIntent
                    )
                }
            }

            // 18:00 on the occurrence day minus one day
            calendar.time = occurrence.timeStart
            // Example: an occurrence on Tuesday at 14:00 gives Monday at 18:00. If it is already
            // after that time, for instance Monday at 19:00 for an event on Tuesday morning, no
            // day-before alarm is set.
            calendar.plusDays(-1)
            calendar.set(Calendar.HOUR_OF_DAY, 18)
            calendar.set(Calendar.MINUTE, 0)
            if (calendar.time > now) {
                // Example: with notificationId 10000 this is 10001. A distinct request code keeps
                // this PendingIntent from replacing the 30-minute one, since both intents are
                // otherwise equal; it is stored so that cancelAlarms finds it.
                val dayRequestCode = notificationId + 1
                notificationIds.add(dayRequestCode)

                val notification = buildNotification(context, businessProfile, contentItem) { builder ->

                    val content =
                        if (occurrence.hour == null) {
                            // Without an hour, the text names only the day, formatted as weekday,
                            // day number and short month.
                            context.getString(R.string.notification_favorite_content_day, format.format(occurrence.timeStart))
                        } else {
                            context.getString(R.string.notification_favorite_content_day_plus_hour, format.format(occurrence.timeStart), occurrence.hour)
                        }
                    Timber.tag(TAG).d(
                        "Title: ${contentItem.subtitle}, " +
                                "content: ${content}, notificationId: ${notificationId}, " +
                                "requestCode: ${dayRequestCode}, " +
                                "date: ${calendar.time}"
                    )
                    builder.setTimeoutAfter(occurrence.startDate.time - calendar.time.time)
                    builder.setContentText(content)
                }

                val notificationIntent = Intent(context, NotificationPublisher::class.java)
                // The id extra is notificationId, the same as for the 30-minute alarm, while the
                // PendingIntent below is keyed by dayRequestCode.
                notificationIntent.putExtra(NotificationPublisher.notificationIdExtra, notificationId)
                notificationIntent.putExtra(NotificationPublisher.notificationExtra, notification)
                notificationIntent.addCategory(NotificationPublisher.NotificationKind.FAVORITES.name)

                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    dayRequestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT
                        .or(PendingIntent.FLAG_IMMUTABLE)
                )
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                AlarmManagerCompat.setAndAllowWhileIdle(
                    alarmManager, AlarmManager.RTC_WAKEUP,
                    calendar.time.time, pendingIntent
                )
            }
        }
        // Codes appear in scheduling order: for each favorite, the 30-minute code (if any) comes
        // before the day-before code (if any).
        return notificationIds
    }

    fun rescheduleFavorites(context: Context, dao: AppDao, appId: Long) {
        // If no business profile is found, the method returns before cancelling, and the stored
        // alarms and ids stay as they are.
        val businessProfile = dao.realm.queryAppPreference().findFirst() ?: return
        val favorites = dao.favoriteQueries.queryFavoritesForApp(appId).findAll()
        val scheduleFavorites = favorites.filter { it.sheetOccurrenceId != null }

        val app = (context.applicationContext as MyApplication)
        val preferenceManager = app.preferenceManager
        // Cancelling first removes alarms for favorites that were deleted or have passed since the
        // last run, because the new list may not reuse their request codes.
        cancelAlarms(context, preferenceManager.getFavoritesNotificationIds())

        val notifiedFavoriteIds =
            this.scheduleFavoriteNotifications(businessProfile, context, scheduleFavorites)
        // The stored list is replaced by this run's codes, even when it is empty, and the next
        // call cancels from it.
        preferenceManager.setFavoritesNotificationIds(notifiedFavoriteIds)
    }

}
