/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics).
 * Why: firebase-analytics is not served here, and its service would report to Google's backend.
 * This one records locally: each event and user property is written to logcat (tag "FA"),
 * after the library's own name and length checks; what fails them is dropped with a warning,
 * as the library drops it.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FA";
    private static final int MAX_EVENT_NAME = 40;
    private static final int MAX_PROPERTY_NAME = 24;
    private static final int MAX_PROPERTY_VALUE = 36;

    private static FirebaseAnalytics instance;

    private final Context context;

    private FirebaseAnalytics(Context context) {
        this.context = context;
    }

    /** One instance per application. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new FirebaseAnalytics(app);
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        // Reserved prefixes such as firebase_, google_ and ga_ are not rejected here, though the
        // library drops names that use them.
        if (!isValidName(name, MAX_EVENT_NAME)) {
            Log.w(TAG, "Invalid event name, event dropped: " + name);
            return;
        }
        StringBuilder text = new StringBuilder("Logging event: ").append(name);
        if (params != null) {
            text.append(", params={");
            String separator = "";
            for (String key : params.keySet()) {
                // Parameters are logged without checks, while the library limits their names,
                // values and count.
                text.append(separator).append(key).append('=').append(params.get(key));
                separator = ", ";
            }
            text.append('}');
        }
        Log.i(TAG, text.toString());
    }

    /** A null value clears the property. */
    public void setUserProperty(String name, String value) {
        if (!isValidName(name, MAX_PROPERTY_NAME)) {
            Log.w(TAG, "Invalid user property name, property dropped: " + name);
            return;
        }
        if (value != null && value.length() > MAX_PROPERTY_VALUE) {
            Log.w(TAG, "User property value too long, property dropped: " + name);
            return;
        }
        Log.i(TAG, "Setting user property: " + name + "=" + value);
    }

    /** A letter, then letters, digits or '_', up to max characters. */
    private static boolean isValidName(String name, int max) {
        if (name == null || name.isEmpty() || name.length() > max || !Character.isLetter(name.charAt(0))) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!(c == '_' || (c < 128 && Character.isLetterOrDigit(c)))) {
                return false;
            }
        }
        return true;
    }
}
