/*
 * Wraps android.util.Log under one tag and logs each message as chunks of at most 1000 characters,
 * in order. Every public method first checks the constant DEBUG, which is false, so as written
 * none of them reach Log.
 */
package com.zenvetix.backoffice.utils;

import android.util.Log;

import java.util.ArrayList;

public class Logger {
    /**
     * Compile-time switch checked at the top of every logging method; while it is false, each
     * method returns before splitting or logging.
     */
    private static final boolean DEBUG = false;

    public static void d() {
        // Logs a lone newline through d(String), so it passes the same DEBUG check.
        Logger.d("\n");
    }

    // Splits the message into chunks so long messages are not truncated by logcat
    private static ArrayList<String> splitString(String initialString, int chunkSize) {
        ArrayList<String> split = new ArrayList<>();

        if (initialString != null) {
            int len = initialString.length();

            int i = 0;
            // len counts the characters not yet taken and i is where the next chunk starts; 2500
            // characters give chunks [0,1000), [1000,2000) and [2000,2500). An empty string skips
            // the loop and yields an empty list, so nothing is logged. chunkSize must be positive
            // for the loop to end.
            while (len != 0) {
                if (len >= chunkSize) {
                    split.add(initialString.substring(i, i + chunkSize));
                    i += chunkSize;
                    len -= chunkSize;
                } else {
                    split.add(initialString.substring(i, initialString.length()));
                    len = 0;
                }
            }
        } else {
            // Null becomes one placeholder line, so length() is never called on it.
            split.add("You want to Log.d (*null*)!");
        }
        return split;
    }

    private static ArrayList<String> splitString(String initialString) {
        return splitString(initialString, 1000);
    }

    private static final String TAG = "backoffice";

    /**
     * All levels log under the fixed TAG. The message is split into lines of at most 1000
     * characters.
     */
    public static void d(String message) {
        if (!DEBUG) return;
        ArrayList<String> arraySplitString = splitString(message);
        for (int i = 0; i < arraySplitString.size(); i++) {
            Log.d(TAG, arraySplitString.get(i));
        }
    }

    public static void i(String message) {
        if (!DEBUG) return;
        ArrayList<String> arraySplitString = splitString(message);
        for (int i = 0; i < arraySplitString.size(); i++) {
            Log.i(TAG, arraySplitString.get(i));
        }
    }

    public static void e(String message) {
        if (!DEBUG) return;
        ArrayList<String> arraySplitString = splitString(message);
        for (int i = 0; i < arraySplitString.size(); i++) {
            Log.e(TAG, arraySplitString.get(i));
        }
    }

    public static void e(String message, Throwable throwable) {
        if (!DEBUG) return;
        // The message goes to Log.e whole, without splitting, together with the throwable.
        Log.e(TAG, message, throwable);
    }
}
