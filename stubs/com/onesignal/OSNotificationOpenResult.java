// Stand-in for OneSignal 3.x (not served here): what NotificationOpenedHandler.notificationOpened receives.
package com.onesignal;

public class OSNotificationOpenResult {
    /**
     * The SDK's class also has an action field.
     */
    public OSNotification notification;
}
