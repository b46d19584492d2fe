/*
 * Sends debug messages to the platform log under one fixed tag.
 */
package com.jalmeno.Main.tools;

public class Log {
    private static final String TAG = "NEJE";

    public static void d(String msg) {
        android.util.Log.d(TAG, msg);
    }
}
