/*
 * Drives Editor's export features: the export dialog's targets and format spinner, saving through
 * the document picker, sharing, the print shop activity, printing and a timelapse. start gives
 * each test a fresh editor: it clears FileProvider's cached roots, registers the startup and
 * MediaStore content providers, and launches through EditorStartTest.launch. export builds an
 * Exporter.ExportTask for one target and format and starts it without the dialog. started walks
 * the activities the editor started until it finds the wanted action. Work done off the main
 * thread is awaited by loops that sleep 20 ms and idle the main looper, at most 100 times, about 2
 * s.
 */
package com.soltenia.artflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import co.velvitro.sdk.DesignActivity;
import androidx.startup.InitializationProvider;

import com.soltenia.artflow.export.MediaStoreStandIn;
import com.soltenia.artflow.export.PrintSpoolerStandIn;
import com.soltenia.artflow.export.SurfaceEncoderStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Export, share, print and timelapse from the editor. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    private ActivityController<Editor> controller;
    private Editor editor;

    @Before
    public void start() throws Exception {
        // Roots cached by an earlier test point at that test's folders, so they are cleared before
        // any FileProvider Uri is made here.
        FileProviderRoots.forget();
        Robolectric.setupContentProvider(InitializationProvider.class, "com.soltenia.artflow.androidx-startup");
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // This is a first-run launch, so an onboarding start is already queued; started skips over
        // it.
        controller = EditorStartTest.launch();
        editor = controller.get();
    }

    /** What a click on a target of the export dialog starts, for the target at index. */
    private void export(int target, Format format) {
        // Builds the same task a click on a dialog target would build, with the target taken by
        // its index in the exporter list.
        Exporter.ExportTask task = new Exporter.ExportTask();
        task.exporter = Exporter.getExporters().get(target);
        task.activity = editor;
        task.format = format;
        editor.startExport(format, true, task);
        idle();
    }

    /**
     * Takes started intents in order and drops those with other actions; it fails when none
     * matches.
     */
    private Intent started(String action) {
        for (Intent i; (i = shadowOf(editor).getNextStartedActivity()) != null; )
            if (action.equals(i.getAction()))
                return i;
        throw new AssertionError("no " + action);
    }

    /**
     * BitmapFactory returns null for bytes it cannot decode, so a non-null result shows the Uri
     * serves a real image.
     */
    private Bitmap decode(Uri uri) throws Exception {
        try (InputStream in = editor.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }


    /**
     * Runs only the tasks that are due now, without moving the clock forward, unlike
     * LaterRun.idle.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs pending transactions first so a fragment added just before can be found by its tag.
     */
    private Fragment fragment(String tag) {
        editor.getFragmentManager().executePendingTransactions();
        return editor.getFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void theExportDialogConvertsTheImageIntoTheGallery() throws Exception {
        // The title gives a known prefix for the gallery entry's name.
        ShadowGalleryUtils.current.metadata.title = "Sunset";
        ((ShadowEditor) Shadow.extract(editor)).save(false);
        editor.exportImage();
        idle();
        Exporter.ExportDialogFragment dialog = (Exporter.ExportDialogFragment) fragment("export_dialog_frag");
        ListView targets = dialog.customView.findViewById(R.id.export_targets);
        ListAdapter adapter = targets.getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            labels.add(adapter.getItem(i).toString());
        // The dialog lists the targets in this order, so the indices passed to export are 1 for
        // "Save to a file" and 2 for "Send".
        assertEquals(List.of("Gallery", "Save to a file", "Send", "Post to cloud"), labels);

        Spinner format = dialog.customView.findViewById(R.id.format);
        format.setSelection(2); // PSD is licensed: it asks for the upgrade and goes back to PNG
        idle();
        // The upgrade prompt shows with dialog id 4, and the spinner is back at index 0.
        assertEquals(4, ((UpgradeDialogFragment) fragment("alert_dialog_fragment")).getDialogId());
        assertEquals(0, format.getSelectedItemPosition());
        format.setSelection(1); // JPEG has no background switch
        idle();
        assertEquals(View.GONE, dialog.customView.findViewById(R.id.background).getVisibility());

        // Clicking "Gallery" with JPEG selected writes the image into MediaStore.
        targets.performItemClick(null, 0, 0);
        idle();
        editor.exportImage(); // the next export starts on the last choice
        idle();
        dialog = (Exporter.ExportDialogFragment) fragment("export_dialog_frag");
        // The reopened dialog starts on JPEG, index 1, the last format used.
        assertEquals(1, ((Spinner) dialog.customView.findViewById(R.id.format)).getSelectedItemPosition());
        // The gallery export is looked up on the primary external volume's images table.
        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        try (Cursor c = editor.getContentResolver().query(images, new String[] {
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertTrue(c.getString(1), c.getString(1).startsWith("Sunset "));
            assertEquals("image/jpeg", c.getString(2));
            assertEquals("Pictures/ArtFlow", c.getString(3));
            assertNotNull(decode(Uri.withAppendedPath(images, c.getString(0))));
        }
    }

    @Test
    public void saveAsADocumentCopiesTheFileIntoTheChosenUri() throws Exception {
        // Target 1 with formats[0] asks for a PNG document.
        export(1, Exporter.formats[0]);
        Intent create = started(Intent.ACTION_CREATE_DOCUMENT);
        assertEquals("image/png", create.getType());
        File chosen = new File(editor.getFilesDir(), "chosen.png");
        // Answers the picker with a file Uri, as if the user had chosen one.
        shadowOf(editor).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        // The copy runs off the main thread; the save fragment goes away once it is done, so the
        // loop waits for the tag to clear.
        for (int i = 0; i < 100 && fragment("save_exporter_fragment_tag") != null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNull(fragment("save_exporter_fragment_tag"));
        // Same width as the current painting shows the full image was copied.
        assertEquals(ShadowGalleryUtils.current.image.getWidth(), decode(Uri.fromFile(chosen)).getWidth());
    }

    @Test
    public void shareSendsAFileProviderUriWithoutOfferingTheAppItself() throws Exception {
        PackageManager pm = editor.getPackageManager();
        ComponentName sendTo = new ComponentName(editor, "com.soltenia.artflow.SendTo");
        // Target 2 with formats[1] shares a JPEG.
        export(2, Exporter.formats[1]);
        Intent send = started(Intent.ACTION_SEND);
        assertEquals("image/jpeg", send.getType());
        // The app's own SendTo component is disabled while sharing, so it is not offered as a
        // receiver.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(sendTo));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.soltenia.artflow.fileprovider", stream.getAuthority());
        // the platform grants the receiver read access to the stream as the intent leaves
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertNotNull(decode(stream));
        // Coming back to the editor turns SendTo back on.
        controller.pause().resume();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(sendTo));
    }

    @Test
    public void sendToThePrintShopCarriesThePaintingsPixels() throws Exception {
        export(2, Exporter.formats[0]);
        Intent send = started(Intent.ACTION_SEND);
        // Builds the print shop activity from the share intent, as if the user had picked it; it
        // then starts DesignActivity for a result.
        DesignWithVelvitro shop = Robolectric.buildActivity(DesignWithVelvitro.class, send).create().get();
        Intent design = shadowOf(shop).getNextStartedActivityForResult().intent;
        // The image passed on matches the painting pixel for pixel.
        assertTrue(decode(design.getParcelableExtra(DesignActivity.EXTRA_IMAGE)).sameAs(ShadowGalleryUtils.current.image));
    }

    @Test
    @Config(shadows = PrintSpoolerStandIn.class)
    public void printConvertsToJpegAndPrintsTheFileProviderUri() throws Exception {
        PrintSpoolerStandIn.jobs.clear();
        editor.printImage();
        // Waits until the spooler has a job and its layout has finished.
        for (int i = 0; i < 100 && (PrintSpoolerStandIn.jobs.isEmpty() || PrintSpoolerStandIn.jobs.get(0).laidOut == null); i++) {
            Thread.sleep(20);
            idle();
        }
        PrintSpoolerStandIn.Job job = PrintSpoolerStandIn.jobs.get(0);
        assertEquals("print.jpg", job.name);
        assertEquals(Boolean.TRUE, job.laidOut);
        Bitmap image = ShadowGalleryUtils.current.image;
        // Media orientation follows the image: a picture taller than wide prints portrait.
        assertEquals(image.getHeight() > image.getWidth(), job.attributes.getMediaSize().isPortrait());
    }

    /** What the engine does for a timelapse of n frames; returns the save dialog it leads to. */
    private SaveTimelapseDialogFragment record(int frames) throws Exception {
        // Each frame is posted onto the recorder's input surface and then signalled, the way the
        // engine feeds it.
        SurfaceEncoderStandIn.install();
        Recorder recorder = editor.startRecording();
        for (int i = 0; i < frames; i++) {
            SurfaceEncoderStandIn.post(recorder.getInputSurface(), ShadowGalleryUtils.current.image);
            recorder.frameAvailable();
        }
        recorder.stop();
        // stop finishes the file off the main thread, and the save dialog appears once it is
        // ready.
        for (int i = 0; i < 100 && fragment("alert_dialog_fragment") == null; i++) {
            Thread.sleep(20);
            idle();
        }
        return (SaveTimelapseDialogFragment) fragment("alert_dialog_fragment");
    }

    @Test
    @Config(shadows = SurfaceEncoderStandIn.class)
    public void aTimelapseOfThreeFramesIsPreviewedAndSavedThroughTheDocumentPicker() throws Exception {
        SaveTimelapseDialogFragment dialog = record(3);
        // The save dialog has id 7 and shows the frame count, and the recorded file is not empty.
        assertEquals(7, dialog.getDialogId());
        assertEquals("3", ((TextView) dialog.customView.findViewById(R.id.timelapse_frames)).getText().toString());
        Recorder.RecordingInfo info = dialog.getArguments().getParcelable("arg_timelapse_recording_info");
        assertTrue(info.file.length() > 0);
        // Saving asks the document picker for an MP4.
        dialog.onClick(dialog.getDialog(), DialogInterface.BUTTON_POSITIVE);
        idle();
        assertEquals("video/mp4", started(Intent.ACTION_CREATE_DOCUMENT).getType());
    }

    @Test
    @Config(shadows = SurfaceEncoderStandIn.class)
    public void aDiscardedTimelapseIsDeleted() throws Exception {
        SaveTimelapseDialogFragment dialog = record(3);
        Recorder.RecordingInfo info = dialog.getArguments().getParcelable("arg_timelapse_recording_info");
        // No idle follows, so the file is already deleted when onClick returns.
        dialog.onClick(dialog.getDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(info.file.exists());
    }
}
