// Stand-in for the OneSignal 3.x Android SDK (com.onesignal:OneSignal), which the Maven registry reached here does
// not serve and whose push service needs Google's cloud messaging. Written from the app's calls: startInit(..)
// with its Builder options and init(); the player's tags, kept in the app's preferences (sendTag, sendTags, where an
// empty value removes a tag, deleteTag, getTags answering on the main looper); and the opened-notification
// handler, which NotificationOpenedReceiver calls when a notification of this SDK is opened.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class OneSignal {
    private static final String PREFS = "OneSignal";
    private static final String KEY_TAGS = "tags";

    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    private static Context appContext;
    private static Builder settings;
    private static JSONObject tags = new JSONObject();

    public static class Builder {
        private final Context context;
        /**
         * Stored but never read here, while in the SDK it chooses how a notification shows while
         * the app is in front.
         */
        OSInFocusDisplayOption inFocusDisplayOption = OSInFocusDisplayOption.InAppAlert;
        NotificationOpenedHandler notificationOpenedHandler;
        boolean unsubscribeWhenNotificationsAreDisabled;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            inFocusDisplayOption = option;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            notificationOpenedHandler = handler;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            unsubscribeWhenNotificationsAreDisabled = set;
            return this;
        }

        public void init() {
            OneSignal.init(this);
        }
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    /**
     * Only records the settings and loads stored tags, while the SDK also registers the device for
     * push and receives notifications.
     */
    private static synchronized void init(Builder builder) {
        settings = builder;
        Context context = builder.context.getApplicationContext();
        // Another application object is another run of the app (a test): only its own stored tags count.
        if (appContext != null && appContext != context) tags = new JSONObject();
        appContext = context;
        // Tags set before init are kept on top of the stored ones.
        JSONObject stored = readStoredTags();
        merge(stored, tags);
        tags = stored;
        store();
    }

    static synchronized NotificationOpenedHandler getNotificationOpenedHandler() {
        return settings == null ? null : settings.notificationOpenedHandler;
    }

    private static JSONObject readStoredTags() {
        try {
            return new JSONObject(prefs().getString(KEY_TAGS, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void store() {
        if (appContext != null) prefs().edit().putString(KEY_TAGS, tags.toString()).apply();
    }

    private static void merge(JSONObject target, JSONObject changes) {
        Iterator<String> keys = changes.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = changes.opt(key);
            try {
                if (value == null || JSONObject.NULL.equals(value) || "".equals(value.toString())) {
                    target.remove(key);
                } else {
                    target.put(key, value.toString());
                }
            } catch (JSONException ignored) {
                // keys of a JSONObject are never null
            }
        }
    }

    public static synchronized void sendTag(String key, String value) {
        JSONObject change = new JSONObject();
        try {
            change.put(key, value);
        } catch (JSONException e) {
            return;
        }
        sendTags(change);
    }

    /**
     * Tags stay only in the app's preferences, while the SDK sends them to the OneSignal server
     * for the player.
     */
    public static synchronized void sendTags(JSONObject keyValues) {
        if (keyValues == null) return;
        merge(tags, keyValues);
        store();
    }

    public static synchronized void deleteTag(String key) {
        tags.remove(key);
        store();
    }

    public static void getTags(GetTagsHandler handler) {
        final JSONObject copy;
        synchronized (OneSignal.class) {
            try {
                copy = new JSONObject(tags.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> handler.tagsAvailable(copy));
    }
}
