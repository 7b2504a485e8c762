/*
 * Drives the crash reporter's shared handler through a Robolectric activity and checks which
 * intent it starts. A VM exception or a pending minidump should open ReportRequest, a crash with
 * no live activity should reach the previously installed handler, and sendReport should start
 * Uploader directly. All tests use the static ER.handler, so tearDown waits for its monitor thread
 * and then resets its activity reference and the default uncaught-exception handler before the
 * next test.
 */
package com.soltenia.er;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.lang.ref.WeakReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The crash reporter's entry points. ER ends the process right after starting the report screen,
 * so the host activity here stops the thread in startActivity, once the screen is started.
 */
@RunWith(RobolectricTestRunner.class)
public class ERTest {
    /**
     * Unchecked, so it can leave startActivity and uncaughtException without a throws clause;
     * tests catch it at the point where the process would otherwise end.
     */
    static final class Stop extends RuntimeException {
    }

    public static class Host extends Activity {
        @Override
        public void startActivity(Intent intent) {
            super.startActivity(intent);
            // Thrown only after super.startActivity, so Robolectric has already recorded the
            // intent that startedReport reads back.
            throw new Stop();
        }
    }

    /**
     * Built for each test instance; setup brings the activity to resumed, so it can start
     * activities and report isFinishing.
     */
    private final Host host = Robolectric.buildActivity(Host.class).setup().get();

    @After
    public void tearDown() throws InterruptedException {
        // The monitor thread may still be running; joining for up to five seconds keeps it from
        // touching the fields reset below while the next test starts.
        Thread monitor = ER.handler.monitorThread;
        if (monitor != null) {
            monitor.join(5000);
        }
        ER.handler.monitorThread = null;
        // An empty reference, not null, the same state the second test uses to mean no activity is
        // available.
        ER.handler.activityRef = new WeakReference<>(null);
        // Puts back the process-wide handler so a crash in a later test is not routed into ER.
        Thread.setDefaultUncaughtExceptionHandler(ER.handler.defaultHandler);
    }

    private Intent startedReport() {
        // getNextStartedActivity pops the oldest recorded intent, so each started screen can be
        // read once; if nothing was started it gives null and getComponent fails the test.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(ReportRequest.class.getName(), intent.getComponent().getClassName());
        assertEquals("ArtFlow", intent.getStringExtra(ReportRequest.PROJECT_NAME_MESSAGE));
        return intent;
    }

    @Test
    public void uncaughtExceptionOpensTheReportWithTheStackTrace() {
        // Gives the handler the host to start the report from before the crash is raised.
        ER.handler.installNativeHandler(host);
        try {
            ER.handler.uncaughtException(Thread.currentThread(), new IllegalStateException("brush lost"));
        } catch (Stop stopped) {
            // ReportRequest was started; System.exit comes next.
        }
        Intent report = startedReport();
        assertEquals(ReportRequest.CRASH_TYPE_VM_EXCEPTION, report.getIntExtra(ReportRequest.CRASH_TYPE_MESSAGE, -1));
        assertTrue(report.getStringExtra(ReportRequest.STACK_TRACE_MESSAGE)
                .startsWith("java.lang.IllegalStateException: brush lost"));
        // The host is expected to be finished before the process would end.
        assertTrue(host.isFinishing());
    }

    @Test
    public void withoutAnActivityTheCrashGoesToThePreviousHandler() {
        Throwable[] seen = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = ER.handler.defaultHandler;
        // The lambda only records the error; the saved handler is put back in finally, so a
        // failing call does not leak the recorder into later tests.
        ER.handler.setDefaultHandler((thread, error) -> seen[0] = error);
        ER.handler.activityRef = new WeakReference<>(null);
        Throwable error = new IllegalStateException();
        try {
            ER.handler.uncaughtException(Thread.currentThread(), error);
        } finally {
            ER.handler.setDefaultHandler(previous);
        }
        assertSame(error, seen[0]);
    }

    @Test
    public void minidumpFromTheEngineOpensTheReportWithItsPath() throws InterruptedException {
        // Set before installing, so a dump is already waiting when the monitor thread starts; the
        // join then waits for that thread to start the report.
        ShadowER.setPendingMinidump("/data/minidumps/7.dmp");
        ER.handler.installNativeHandler(host);
        ER.handler.monitorThread.join(5000);

        Intent report = startedReport();
        assertEquals(ReportRequest.CRASH_TYPE_MINIDUMP, report.getIntExtra(ReportRequest.CRASH_TYPE_MESSAGE, -1));
        assertEquals("/data/minidumps/7.dmp", report.getStringExtra(ReportRequest.MINIDUMP_PATH_MESSAGE));
    }

    @Test
    public void manualReportStartsUploaderWithCrashType2() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No crash here: the report goes straight to the Uploader service, with no screen shown in
        // between.
        ER.sendReport(activity, "ArtFlow");

        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(Uploader.class.getName(), service.getComponent().getClassName());
        assertEquals(ReportRequest.CRASH_TYPE_UNKNOWN, service.getIntExtra(ReportRequest.CRASH_TYPE_MESSAGE, -1));
        assertEquals("ArtFlow", service.getStringExtra(ReportRequest.PROJECT_NAME_MESSAGE));
    }
}
