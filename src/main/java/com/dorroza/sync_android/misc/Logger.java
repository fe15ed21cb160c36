/*
 * Wraps android.util.Log so every level shares one on/off switch and one tag prefix.
 */
package com.dorroza.sync_android.misc;

import android.util.Log;

/**
 * Manages logging to Logcat.  Filters can be applied to control the log output.
 */
public class Logger {

    /**
     * When false, each method returns without logging anything.
     */
    private static final boolean LOGGING_ENABLED = true;

    /**
     * Prepended to each tag so all of this app's lines can be matched by one Logcat filter.
     */
    private static final String FILTER = "";

    public static void d(String tag, String message) {
        if(LOGGING_ENABLED) Log.d(FILTER.concat(tag), message);
    }

    public static void i(String tag, String message) {
        if(LOGGING_ENABLED) Log.i(FILTER.concat(tag), message);
    }

    public static void e(String tag, String message) {
        if(LOGGING_ENABLED) Log.e(FILTER.concat(tag), message);
    }

    public static void w(String tag, String message) {
        if(LOGGING_ENABLED) Log.w(FILTER.concat(tag), message);
    }

    /**
     * Passes the exception so Logcat prints its stack trace with the message.
     */
    public static void e(String tag, String message, Exception e) {
        if(LOGGING_ENABLED) Log.e(FILTER.concat(tag), message, e);
    }
}
