/* Stand-in for Fabric Crashlytics (crash reporting; the SDK is not on this class path): the lines the app logs for its crash reports go to the device log, nothing is sent. */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
