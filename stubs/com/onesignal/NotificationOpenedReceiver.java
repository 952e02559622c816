// Stand-in for OneSignal 3.x's NotificationOpenedReceiver (not served here): the receiver a OneSignal notification's
// tap is sent to. It reads the notification's data the way the SDK packs it (extra "onesignal_data": a JSON object
// whose "custom" member, itself JSON, holds the additional data under "a") and hands it to
// the app's opened-notification handler. Needs a <receiver> entry in the app's manifest.
package com.onesignal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationOpenedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String data = intent.getStringExtra("onesignal_data");
        if (data == null) return;
        OneSignal.NotificationOpenedHandler handler = OneSignal.getNotificationOpenedHandler();
        try {
            JSONObject json = new JSONObject(data);
            Object customValue = json.opt("custom");
            JSONObject custom = customValue instanceof JSONObject ? (JSONObject) customValue
                    : new JSONObject(customValue == null ? "{}" : customValue.toString());
            // Only additionalData is filled, while the SDK's payload also carries fields such as
            // title and body.
            OSNotificationPayload payload = new OSNotificationPayload();
            payload.additionalData = custom.optJSONObject("a");
            OSNotification notification = new OSNotification();
            notification.payload = payload;
            OSNotificationOpenResult result = new OSNotificationOpenResult();
            result.notification = notification;
            if (handler != null) handler.notificationOpened(result);
        } catch (JSONException e) {
            // Not a OneSignal notification: nothing to open.
        }
    }
}
