/*
 * Routes crashes to a report screen. Loading the class puts a CrashHandler in front of the
 * previous default uncaught-exception handler. startMonitoring records the activity and starts a
 * monitor thread, if none is recorded, that asks native code for a minidump path. A Java exception
 * or a returned minidump launches ReportRequest with the crash details, then the process exits;
 * without a live activity, the exception goes to the previous handler. sendReport skips the form
 * and starts Uploader directly.
 */
package com.soltenia.er;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.soltenia.artflow.Editor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;

public class ER {
    /**
     * Created and installed in the static block below, on first use of ER.
     */
    public static final CrashHandler handler;

    static {
        // Intercepting defaultUncaughtExceptionHandler
        handler = new CrashHandler();
        // Kept so exceptions still reach the earlier handler when no activity is available.
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        handler.setDefaultHandler(defaultHandler);
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /**
     * Entry point for the minidump monitoring
     */
    public static void startMonitoring(Editor activity) {
        handler.installNativeHandler(activity);
    }

    public static final class CrashHandler implements Thread.UncaughtExceptionHandler, Runnable {
        public Thread.UncaughtExceptionHandler defaultHandler;
        public WeakReference<Activity> activityRef;
        /**
         * run clears this when no minidump arrives, so a later install can start another thread.
         */
        public Thread monitorThread;

        void installNativeHandler(Activity activity){
            synchronized (this){
                // Weak reference so a destroyed activity can still be collected; the latest
                // activity wins. Set before the monitor thread starts, which reads it.
                activityRef = new WeakReference<>(activity);
                // Starts a thread only when none is recorded.
                if(null == monitorThread) {
                    Log.d("ER", "================================================================================");
                    Log.d("ER", "Starting monitoring - application is being created");
                    Log.d("ER", "Device info:");
                    Log.d("ER", "    Model: " + Build.MODEL);
                    Log.d("ER", "    Device: " + Build.DEVICE);
                    Log.d("ER", "================================================================================");
                    monitorThread = new Thread(this);
                    monitorThread.start();
                }
            }
        }

        void setDefaultHandler(Thread.UncaughtExceptionHandler handler){
            defaultHandler = handler;
        }

        @Override
        public final void uncaughtException(Thread thread, Throwable throwable) {
            // activityRef is assigned only in installNativeHandler, so startMonitoring must have
            // run before this is reached.
            final Activity activity = activityRef.get();
            if(null != activity){
                String stacktrace = getStackTrace(throwable);
                Intent intent = new Intent();
                intent.setClassName(activity.getPackageName(), ReportRequest.class.getName());
                // NEW_TASK starts the screen in its own task, and EXCLUDE_FROM_RECENTS keeps that
                // task off the recents list.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.putExtra(ReportRequest.CRASH_TYPE_MESSAGE,
                        ReportRequest.CRASH_TYPE_VM_EXCEPTION);
                intent.putExtra(ReportRequest.PROJECT_NAME_MESSAGE, ReportRequest.PROJECT_NAME);
                intent.putExtra(ReportRequest.STACK_TRACE_MESSAGE, stacktrace);
                // The report screen is requested before System.exit ends the process.
                activity.finish();
                activity.startActivity(intent);
                // Stop Java process here
                System.exit(0);
            } else {
                Log.w("ER", "No host activity - cannot start uploader/request");
                defaultHandler.uncaughtException(thread, throwable);
            }
        }

        /**
         * Prints the full trace, causes included, into a string for the intent extra.
         */
        private static String getStackTrace(final Throwable throwable) {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            return sw.getBuffer().toString();
        }

        @Override
        public final void run() {
            // A null path means no minidump, and the thread ends quietly.
            String minidumpPath = fetchMinidump();
            if (minidumpPath != null) {
                Log.e("ER", "Minidump received " + minidumpPath);
                final Activity activity = activityRef.get();
                if (null != activity) {
                    Log.e("ER", "Starting error submit form");
                    Intent intent = new Intent();
                    intent.setClassName(activity.getPackageName(), ReportRequest.class.getName());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    intent.putExtra(ReportRequest.CRASH_TYPE_MESSAGE, ReportRequest.CRASH_TYPE_MINIDUMP);
                    intent.putExtra(ReportRequest.PROJECT_NAME_MESSAGE, ReportRequest.PROJECT_NAME);
                    intent.putExtra(ReportRequest.MINIDUMP_PATH_MESSAGE, minidumpPath);
                    activity.startActivity(intent);
                } else {
                    Log.e("ER", "No host activity - cannot start uploader/request");
                }
                // Called whether or not the form could be shown, before the process exits.
                onMinidumpProcessed();
                // Stop Java process here
                System.exit(0);
            } else {
                Log.d("ER", "Exiting er thread");
            }
            monitorThread = null;
        }
    }

    /**
     * Manual report: Uploader sends the device and app fields with crash type 2.
     */
    public static void sendReport(Activity activity, String projectName) {
        Intent intent = new Intent();
        intent.setClassName(activity.getPackageName(), Uploader.class.getName());
        intent.putExtra(ReportRequest.CRASH_TYPE_MESSAGE, ReportRequest.CRASH_TYPE_UNKNOWN);
        intent.putExtra(ReportRequest.PROJECT_NAME_MESSAGE, projectName);
        activity.startService(intent);
    }

    public static String fetchMinidump(){
        return getMinidump();
    }

    public static void onMinidumpProcessed(){
        notifyMinidumpProcessed();
    }

    /**
     * Implemented in native code; getMinidump yields a path or null, and notifyMinidumpProcessed
     * follows a handled minidump.
     */
    private static native String getMinidump();
    private static native void notifyMinidumpProcessed();
}
