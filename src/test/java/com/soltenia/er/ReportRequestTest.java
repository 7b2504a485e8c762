/*
 * Opens ReportRequest with chosen extras and checks each way out of the screen. The Send button
 * and the send menu item should start Uploader with the incoming extras, plus the typed
 * description when the button is used. Cancel and Back should delete the minidump file, while Up
 * should keep it and start nothing. Minidumps are real empty files in the app cache, so deletion
 * can be seen on disk.
 */
package com.soltenia.er;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;


import com.soltenia.artflow.R;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The crash report prompt: Send hands the report to Uploader, Cancel and Back drop the minidump. */
@RunWith(RobolectricTestRunner.class)
public class ReportRequestTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * setup runs create, start and resume, so the views exist for findViewById; the extras travel
     * on the explicit intent the screen is launched with.
     */
    private ReportRequest open(Intent extras) {
        Intent intent = new Intent(context, ReportRequest.class).putExtras(extras);
        return Robolectric.buildActivity(ReportRequest.class, intent).setup().get();
    }

    private File minidump(String name) throws IOException {
        File file = new File(context.getCacheDir(), name);
        // Fails the test if a file by that name is left over, since createNewFile returns false
        // when it already exists.
        assertTrue(file.createNewFile());
        return file;
    }

    private Intent minidumpReport(File file) {
        // Carries only the crash type and path, which is all the minidump tests need.
        return new Intent().putExtra(ReportRequest.CRASH_TYPE_MESSAGE, ReportRequest.CRASH_TYPE_MINIDUMP)
                .putExtra(ReportRequest.MINIDUMP_PATH_MESSAGE, file.getPath());
    }

    @Test
    public void sendStartsUploaderWithEveryExtraAndTheDescription() {
        ReportRequest activity = open(new Intent()
                .putExtra(ReportRequest.CRASH_TYPE_MESSAGE, ReportRequest.CRASH_TYPE_VM_EXCEPTION)
                .putExtra(ReportRequest.PROJECT_NAME_MESSAGE, ReportRequest.PROJECT_NAME)
                .putExtra(ReportRequest.STACK_TRACE_MESSAGE, "java.lang.IllegalStateException"));
        ((EditText) activity.findViewById(R.id.text_input)).setText("Saving a layer");
        // performClick runs the button's listener synchronously, so the service intent is recorded
        // by the next line.
        activity.findViewById(R.id.sendButton).performClick();

        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(Uploader.class.getName(), service.getComponent().getClassName());
        assertEquals(ReportRequest.CRASH_TYPE_VM_EXCEPTION, service.getIntExtra(ReportRequest.CRASH_TYPE_MESSAGE, -1));
        assertEquals("ArtFlow", service.getStringExtra(ReportRequest.PROJECT_NAME_MESSAGE));
        assertEquals("java.lang.IllegalStateException", service.getStringExtra(ReportRequest.STACK_TRACE_MESSAGE));
        // The text typed into R.id.text_input is expected under DESCRIPTION_MESSAGE.
        assertEquals("Saving a layer", service.getStringExtra(ReportRequest.DESCRIPTION_MESSAGE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuItemSendsAndKeepsTheMinidumpForUploader() throws IOException {
        File file = minidump("menu.dmp");
        ReportRequest activity = open(minidumpReport(file));
        // The menu item shares the button's id; nothing was typed, so no description extra is
        // expected.
        shadowOf(activity).clickMenuItem(R.id.sendButton);

        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(file.getPath(), service.getStringExtra(ReportRequest.MINIDUMP_PATH_MESSAGE));
        assertFalse(service.hasExtra(ReportRequest.DESCRIPTION_MESSAGE));
        // Sending must keep the file, since Uploader reads it afterwards.
        assertTrue(file.exists());
    }

    @Test
    public void cancelAndBackDeleteTheMinidumpButUpKeepsIt() throws IOException {
        File cancelled = minidump("cancel.dmp");
        ReportRequest activity = open(minidumpReport(cancelled));
        // Cancel must delete the file and finish the screen.
        activity.findViewById(R.id.cancelButton).performClick();
        assertFalse(cancelled.exists());
        assertTrue(activity.isFinishing());

        File back = minidump("back.dmp");
        // A fresh screen is used for Back, and only the file is checked afterwards.
        open(minidumpReport(back)).onBackPressed();
        assertFalse(back.exists());

        File up = minidump("up.dmp");
        activity = open(minidumpReport(up));
        // Up finishes the screen without sending and without deleting.
        activity.onSupportNavigateUp();
        assertTrue(up.exists());
        assertTrue(activity.isFinishing());
        // null means this screen started no service.
        assertEquals(null, shadowOf(activity).getNextStartedService());
    }
}
