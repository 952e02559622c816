// Stand-in for OneSignal 3.x (not served here): the content of a received notification.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public JSONObject additionalData;
}
