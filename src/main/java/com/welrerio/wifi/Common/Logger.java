package com.welrerio.wifi.Common;

import android.util.Log;

/**
 * Thin wrappers over android.util.Log. Only messages under the "Welrerio" tag, as written by
 * logDebug and logError, reach DebugLogger's capture file.
 */
public class Logger {

    public static void logDebug(String message) {
        Log.d("Welrerio", message);
    }

    public static void logVerbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void logVerboseWithThrowable(String tag, String message, Throwable t) {
        Log.v(tag, message, t);
    }

    public static void logError(String message) {
        Log.e("Welrerio", message);
    }

    /**
     * Logs at verbose level under the caller's tag.
     */
    public static void logTagged(String tag, String message) {
        logVerbose(tag, message);
    }

    public static void logTaggedWithThrowable(String tag, String message, Throwable t) {
        logVerboseWithThrowable(tag, message, t);
    }

}
