package find.my.friends.utils;

import android.util.Log;

/**
 * Debug log of the app.
 */
public final class Logger {

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
