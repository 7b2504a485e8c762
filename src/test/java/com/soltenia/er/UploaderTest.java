/*
 * Runs Uploader's onHandleIntent against a local ReportServer, whose address is read from the
 * er_upload_url preference. The first post goes to a path the server does not accept and must
 * leave the minidump and record no report. The second goes to the real path and must delete the
 * file and deliver one multipart report carrying the dump bytes, file name, crash data, device
 * data and app versions.
 */
package com.soltenia.er;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;


import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Uploader posts one multipart report to the upload server and drops the minidump on 200 only. */
@RunWith(RobolectricTestRunner.class)
public class UploaderTest {

    private static void upload(Intent intent) {
        // Calling onHandleIntent on the test thread makes the upload finish before the assertions
        // run.
        Robolectric.buildIntentService(Uploader.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void postsTheFieldsAndDeletesTheMinidumpOnlyOn200() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Includes a zero and a 0xff byte, so the assertion checks that the binary part arrives
        // unchanged.
        byte[] dump = {'M', 'D', 'M', 'P', 0, (byte) 0xff};
        File file = new File(context.getCacheDir(), "42.dmp");
        Files.write(file.toPath(), dump);
        Intent intent = new Intent(context, Uploader.class)
                .putExtra(ReportRequest.CRASH_TYPE_MESSAGE, ReportRequest.CRASH_TYPE_MINIDUMP)
                .putExtra(ReportRequest.PROJECT_NAME_MESSAGE, ReportRequest.PROJECT_NAME)
                .putExtra(ReportRequest.MINIDUMP_PATH_MESSAGE, file.getPath())
                .putExtra(ReportRequest.DESCRIPTION_MESSAGE, "Pinsel hängt – 筆");
        try (ReportServer server = new ReportServer()) {
            // commit rather than apply, so the preference is written before upload reads it.
            prefs.edit().putString("er_upload_url", server.url().replace("upload.php", "missing")).commit();
            upload(intent);
            assertTrue(file.exists());
            assertTrue(server.reports.isEmpty());

            prefs.edit().putString("er_upload_url", server.url()).commit();
            upload(intent);
            assertFalse(file.exists());
            assertEquals(1, server.reports.size());
            ReportServer.Report report = server.reports.get(0);
            assertArrayEquals(dump, report.parts.get("minidump"));
            assertEquals("42.dmp", report.fileNames.get("minidump"));
            // CRASH_TYPE_MINIDUMP is expected to arrive as "0".
            assertEquals("0", report.field("crash_type"));
            assertEquals("ArtFlow", report.field("project"));
            assertEquals("Pinsel hängt – 筆", report.field("desc"));
            assertEquals(String.valueOf(Build.VERSION.SDK_INT), report.field("sdk_version"));
            assertEquals(Build.MODEL, report.field("device_model"));
            // The version name and code of the test build.
            assertEquals("1.0", report.field("app_version"));
            assertEquals("1", report.field("app_version_code"));
        }
    }
}
