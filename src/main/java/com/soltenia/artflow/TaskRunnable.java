/*
 * A single Runnable that does one of two jobs chosen by kind. Kind 0 asks the target
 * OnboardingActivity for the permissions in the String[] argument. Any other kind applies the
 * target PriorityThreadFactory's priority and thread policy, then runs the argument Runnable.
 */
package com.soltenia.artflow;

import android.os.StrictMode;

import androidx.core.app.ActivityCompat;

import threads.PriorityThreadFactory;

public final class TaskRunnable implements Runnable {

    public final int kind;
    public final Object target;
    public final Object argument;

    public TaskRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                OnboardingActivity a = (OnboardingActivity) target;
                // The request code 1 is what the activity's permission-result callback receives.
                ActivityCompat.requestPermissions(a, (String[]) argument, 1);
                break;
            }
            default: {
                PriorityThreadFactory r = (PriorityThreadFactory) target;
                Runnable task = (Runnable) argument;
                // Applies to the thread running this, so the task starts at the factory's
                // priority.
                android.os.Process.setThreadPriority(r.priority);
                StrictMode.ThreadPolicy oldPolicy = r.threadPolicy;
                // A null policy leaves the thread's current StrictMode policy in place.
                if (oldPolicy != null) StrictMode.setThreadPolicy(oldPolicy);
                task.run();
                break;
            }
        }
    }

}
