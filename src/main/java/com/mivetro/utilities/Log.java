package com.mivetro.utilities;

/**
 * The type Log.
 */
public class Log {
    /**
     * Single tag for all SDK output, so filtering logcat on "mivetro" shows all of it.
     */
    private static final String TAG = "mivetro";

    /**
     * Whether logs are enable to be logged into logcat.
     */
    public static boolean enableLogs = true;

    /**
     * Log.i with 'mivetro' Tag when enableLogs is true.
     *
     * @param message message string.
     */
    public static void log(String message) {
        // Only info messages can be silenced; warnings are always written.
        if (enableLogs == false) {
            return;
        }

        android.util.Log.i(TAG, message);
    }

    /**
     * Log.w with 'mivetro' Tag regardless of the enableLogs value.
     *
     * @param message message string.
     */
    public static void warning(String message) {
        android.util.Log.w(TAG, message);
    }
}
