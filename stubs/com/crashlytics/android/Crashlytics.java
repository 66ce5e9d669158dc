// Stand-in for Crashlytics (Fabric), which no registry serves: it writes what it is given to the
// log.
package com.crashlytics.android;

import android.util.Log;

/**
 * Crash-report breadcrumbs and caught exceptions, written to the log.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "Exception reported", throwable);
    }
}
