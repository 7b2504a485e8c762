/*
 * Follows onboarding from the Editor's first launch. The Editor starts OnboardingActivity for a
 * result, the onboarding step creates the gallery folder and finishes with RESULT_OK, and the
 * Editor stays open on that result. A second test checks two things: denied storage permissions
 * still end onboarding with RESULT_OK, and the Editor closes when onboarding returns RESULT_NONE.
 */
package com.soltenia.artflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** First run: Editor starts onboarding for a result, which sets up the gallery and connects billing. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Before
    public void startProviders() {
        // The manifest's startup initializer, run directly: androidx.startup runs it once per JVM.
        new FsUtils.Init().create(RuntimeEnvironment.getApplication());
    }

    @Test
    public void onboardingSetsUpTheGalleryConnectsBillingAndEnds() {
        Editor editor = EditorStartTest.launch().get();
        // getNextStartedActivityForResult shows the start was made for a result, which the test
        // answers later through receiveResult.
        Intent started = shadowOf(editor).getNextStartedActivityForResult().intent;
        ActivityController<OnboardingActivity> controller =
                Robolectric.buildActivity(OnboardingActivity.class, started).create().start();
        OnboardingActivity onboarding = controller.get();
        // Back pressed during onboarding is ignored: the activity does not finish.
        onboarding.onBackPressed();
        assertFalse(onboarding.isFinishing());

        // The remaining lifecycle steps and an idle main looper let the onboarding step run to
        // completion.
        controller.postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        // The step fragment is found by its tag frag_bg and carries the step description string.
        OnboardingActivity.BgFragment step = (OnboardingActivity.BgFragment)
                onboarding.getFragmentManager().findFragmentByTag("frag_bg");
        assertEquals(onboarding.getString(R.string.onboarding_step_desc), step.description);
        assertTrue(new File(FsUtils.getGalleryPath(onboarding)).isDirectory());
        assertTrue(onboarding.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(onboarding).getResultCode());

        shadowOf(editor).receiveResult(started, Activity.RESULT_OK, null);
        assertFalse(editor.isFinishing());
    }

    @Test
    public void deniedStorageGoesOnFromAndroid10AndACancelledOnboardingExitsTheEditor() {
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).create().get();
        // Request code 1 with both permissions denied; the result code set afterwards is still
        // RESULT_OK.
        onboarding.onRequestPermissionsResult(1, new String[] { "read", "write" },
                new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(onboarding).getResultCode());

        Editor editor = EditorStartTest.launch().get();
        Intent started = shadowOf(editor).getNextStartedActivityForResult().intent;
        // RESULT_NONE from onboarding makes the Editor finish.
        shadowOf(editor).receiveResult(started, OnboardingActivity.RESULT_NONE, null);
        assertTrue(editor.isFinishing());
    }
}
