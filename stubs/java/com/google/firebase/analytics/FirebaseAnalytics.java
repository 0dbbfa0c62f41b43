// Stand-in for Firebase Analytics (an analytics service, not served here): it writes each event
// to the log and sends nothing.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Ignores the context passed to getInstance, unlike Firebase, which uses it to set up analytics.
 */
public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    public static final class Param {
        public static final String METHOD = "method";
    }

    public static final class Event {
        public static final String LOGIN = "login";
    }

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder line = new StringBuilder(name);
        if (params != null) {
            for (String key : params.keySet()) {
                line.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, line.toString());
    }
}
