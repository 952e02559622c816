/*
 * Receives a broadcast that carries a prebuilt Notification and an id, and posts the notification
 * through the system NotificationManager. It does nothing unless the application object is a
 * MyApplication, the notification extra is present and the id is positive.
 */
package com.mirivia.app720

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NotificationPublisher : BroadcastReceiver() {
    companion object {
        /**
         * Extra keys a sender must use for the id and for the Notification.
         */
        var notificationIdExtra: String = "notificationId"
        var notificationExtra: String = "notification"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) { return }

        val myApp = context.applicationContext
        if (myApp !is MyApplication) { return }

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val parcelableNotification: Notification? = intent.getParcelableExtra(notificationExtra)
        if (parcelableNotification == null) {
            return
        }

        val notificationId = intent.getIntExtra(notificationIdExtra, 0)
        // A missing id reads as 0, so that broadcast is dropped as well.
        if (notificationId <= 0) {
            return
        }

        notificationManager.notify(notificationId, parcelableNotification)
    }

    enum class NotificationKind {
        FAVORITES
    }
}
