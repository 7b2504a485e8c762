// Stand-in for the crash part of the native engine library `main`: the native methods
// ER.getMinidump() and ER.notifyMinidumpProcessed(). The engine hands over the path of a
// minidump left by a native crash until it is told the dump was processed. A test (or the
// engine stand-in) sets that path with setPendingMinidump.
package com.soltenia.er;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(className = "com.soltenia.er.ER")
public class ShadowER {
    private static String pendingMinidump;

    public static synchronized void setPendingMinidump(String path) {
        pendingMinidump = path;
    }

    @Implementation
    protected static synchronized String getMinidump() {
        return pendingMinidump;
    }

    @Implementation
    protected static synchronized void notifyMinidumpProcessed() {
        pendingMinidump = null;
    }

    @Resetter
    public static synchronized void reset() {
        pendingMinidump = null;
    }
}
