package com.soltenia.artflow;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Surefire listener: Editor starts the crash reporter, which becomes the JVM's uncaught-exception
 * handler and ends the process on a crash. After each test the run's own handler is put back, so
 * a later test's stray thread cannot end the whole run.
 */
public class CrashHandlerReset extends RunListener {

    private final Thread.UncaughtExceptionHandler initial = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void testFinished(Description description) {
        Thread.setDefaultUncaughtExceptionHandler(initial);
    }
}
