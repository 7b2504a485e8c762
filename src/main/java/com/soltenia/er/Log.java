package com.soltenia.er;

/**
 * Logging used by app classes next to the crash reporter; writes to the Android log.
 */
public final class Log {
    private Log() {
    }

    public static int e(String tag, String msg, Throwable tr) {
        return android.util.Log.e(tag, msg, tr);
    }
}
