package com.soltenia.artflow;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

/** Starts Editor as a later run (no onboarding) and lets the engine stand-in finish starting. */
final class LaterRun {
    private LaterRun() {}

    static ActivityController<Editor> launch(int runsBefore, Bundle extras) {
        Robolectric.setupContentProvider(InitializationProvider.class, "com.soltenia.artflow.androidx-startup");
        forgetInitializers();
        RuntimeEnvironment.getApplication().getSharedPreferences("local_settings.prefs", Context.MODE_PRIVATE)
                .edit().putLong("local.first_run_timestamp", 1).putInt("local.run_counter", runsBefore).commit();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.soltenia.artflow", Editor.class.getName());
        if (extras != null) intent.putExtras(extras);
        ActivityController<Editor> controller = Robolectric.buildActivity(Editor.class, intent).setup();
        idle(1000);
        return controller;
    }

    /** androidx.startup runs each initializer once per process: the next test's start runs them again. */
    static void forgetInitializers() {
        try {
            Field instance = AppInitializer.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs call on its own thread, as the engine does, and idles the main looper until it returns. */
    static void fromEngine(Runnable call) throws InterruptedException {
        Thread engine = new Thread(call, "engine");
        engine.start();
        while (engine.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            engine.join(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
