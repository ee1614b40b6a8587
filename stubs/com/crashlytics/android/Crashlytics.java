package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-report service, which can't be had here: the keys it is given
 * are only written to the log.
 */
public class Crashlytics {
    public static void setString(String key, String value) {
        Log.d("Crashlytics", key + ": " + value);
    }
}
