// Stand-in for OneSignal 3.x (not served here): a notification as the opened handler receives it.
package com.onesignal;

public class OSNotification {
    /**
     * The SDK's class has more fields, such as isAppInFocus.
     */
    public OSNotificationPayload payload;
}
