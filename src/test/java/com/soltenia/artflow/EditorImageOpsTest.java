/*
 * Exercises Editor's new-image, open, view, send and import paths under native graphics. Results
 * are read from the document recorded in ShadowGalleryUtils.current and from the ShadowEditor of
 * the activity, whose modified flag the tests set and read. Intents arrive as they would to a
 * running activity through deliver, and dialogs are fetched by tag after the looper idles. Picker
 * results are fed back through pick, and test images are solid-colour PNGs in the cache folder, so
 * a pixel colour proves which file was loaded.
 */
package com.soltenia.artflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.soltenia.util.AlertDialogFragment;
import com.soltenia.artflow.texturelib.TextureLibActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** New image, open and import: each op reaches the engine stand-in through Editor's own code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorImageOpsTest {

    private ActivityController<Editor> controller;
    private Editor editor;
    private ShadowEditor engine;

    @Before
    public void startEditor() {
        // The manifest's startup initializer, run directly: androidx.startup runs it once per JVM.
        new FsUtils.Init().create(RuntimeEnvironment.getApplication());
        controller = EditorStartTest.launch();
        editor = controller.get();
        // The ShadowEditor is bound to this activity, so setting engine.modified decides whether
        // this editor asks about unsaved changes.
        engine = Shadow.extract(editor);
        shadowOf(editor).getNextStartedActivity();  // onboarding of the first run
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As Android delivers an intent to the running singleTask editor. */
    private void deliver(Intent intent) {
        // Pausing first keeps the order a running activity sees: onPause, onNewIntent, then
        // onResume. The idle then runs work the intent posted.
        controller.pause().newIntent(intent).resume();
        idle();
    }

    private Bitmap document() {
        return ShadowGalleryUtils.current.image;
    }

    private <T extends Fragment> T dialog() {
        // Idling first lets a queued fragment transaction commit so the dialog can be found. The
        // cast is unchecked, so a wrong expected type fails at the caller's assignment, and null
        // comes back when no dialog is shown.
        idle();
        return (T) editor.getFragmentManager().findFragmentByTag("alert_dialog_fragment");
    }

    /**
     * The colour fills every pixel and PNG is lossless, so getPixel(0, 0) on the loaded document
     * shows exactly which file was opened.
     */
    private Uri png(String name, int width, int height, int color) throws Exception {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        File file = new File(editor.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void newImageDialogMakesTheImageWithTheChosenSize() {
        editor.requestNewDocument();
        NewImageDialogFragment dialog = dialog();
        assertEquals(String.valueOf(GalleryUtils.getDefaultImageSize(editor).width),
                dialog.widthLayout.getEditText().getText().toString());
        RecyclerView presets = dialog.customView.findViewById(R.id.newImage_presets);
        assertTrue(presets.getAdapter().getItemCount() > 0);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(View.VISIBLE, dialog.customView.findViewById(R.id.newImage_presets_container).getVisibility());
        dialog.setPresetsVisible(false);
        dialog.widthLayout.getEditText().setText("800");
        dialog.heightLayout.getEditText().setText("400");
        dialog.customView.findViewById(R.id.newImage_lock).performClick();
        dialog.widthLayout.getEditText().setText("1200");
        // With 800 by 400 entered and the lock on, the 2:1 ratio is kept: a width of 1200 gives a
        // height of 1200 × 400 / 800 = 600.
        assertEquals("600", dialog.heightLayout.getEditText().getText().toString());
        assertTrue(dialog.sizeSlider.getValue() > 0);
        dialog.dpiLayout.getEditText().setText("150");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1200, document().getWidth());
        assertEquals(600, document().getHeight());
        // The dpi typed into the dialog is kept in the local preferences under
        // local.recent_image_dpi once the image is made.
        assertEquals(150, editor.settings.localPrefs.getInt("local.recent_image_dpi", 0));
    }

    @Test
    public void newImageIntentAsksFirstWhenModifiedAndSaveResumesIt() {
        // A modified engine makes the new-image request ask about unsaved changes before replacing
        // the document.
        engine.modified = true;
        deliver(new Intent(editor, Editor.class)
                .putExtra(Editor.EXTRA_REQUEST, Editor.REQUEST_NEW_IMAGE)
                .putExtra(Editor.EXTRA_NEW_IMAGE_SPEC, new NewImageSpec(300, 200)));
        UnsavedChangesDialogFragment unsaved = dialog();
        assertEquals(2, unsaved.getDialogId());
        ListView choices = ((AlertDialog) unsaved.getDialog()).getListView();
        // Item 0 is Save. Once it completes, the gallery holds the saved file and the requested
        // 300 by 200 image has been made.
        choices.performItemClick(null, 0, 0);  // save
        idle();
        assertEquals(1, new File(FsUtils.getGalleryPath(editor)).list().length);
        assertEquals(300, document().getWidth());
        assertEquals(200, document().getHeight());
    }

    @Test
    public void openRequestsOpenTheGalleryFileAndTheRecentShortcutReportsItsUse() throws Exception {
        ShadowGalleryUtils.writeDocument(new File(FsUtils.getGalleryPath(editor), "a1"),
                Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888), 2, new Metadata());
        ShadowGalleryUtils.writeDocument(new File(FsUtils.getGalleryPath(editor), "b2"),
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), 1, new Metadata());
        deliver(new Intent(Intent.ACTION_VIEW).setClass(editor, Editor.class)
                .putExtra(Editor.EXTRA_REQUEST, Editor.REQUEST_OPEN_SELECTED).putExtra(Editor.EXTRA_FILE_NAME, "a1"));
        idle();
        // The ACTION_VIEW action does not override the open request: the extras select a1, which
        // has 2 layers and a width of 320.
        assertEquals("a1", Editor.getEditorFileName(editor));
        assertEquals(320, document().getWidth());
        assertEquals(2, ShadowGalleryUtils.current.layers);
        deliver(new Intent(editor, Editor.class)
                .putExtra(Editor.EXTRA_REQUEST, Editor.REQUEST_OPEN_RECENT).putExtra(Editor.EXTRA_FILE_NAME, "b2"));
        idle();
        assertEquals("b2", Editor.getEditorFileName(editor));
        List<String> used = shadowOf(editor.getSystemService(ShortcutManager.class)).getReportedShortcutsUsed();
        // Only the REQUEST_OPEN_RECENT delivery reports use of the recent shortcut, so the list
        // holds that id once.
        assertEquals("[recent]", used.toString());
    }

    @Test
    public void viewAndSendIntentsOpenTheImage() throws Exception {
        // The view intent passes the image as its data URI and the send intent passes it as
        // EXTRA_STREAM. Each replaces the open document, as its size and colour show.
        deliver(new Intent(Intent.ACTION_VIEW, png("a.png", 50, 40, Color.RED)));
        idle();
        assertEquals(50, document().getWidth());
        assertEquals(Color.RED, document().getPixel(0, 0));
        deliver(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, png("b.png", 60, 30, Color.BLUE)));
        idle();
        assertEquals(60, document().getWidth());
        assertEquals(Color.BLUE, document().getPixel(0, 0));
    }

    /** Starts what a picker call started, answers it as the picker would, and returns after the paste. */
    private ShadowActivity.IntentForResult pick(Intent result, Runnable picker) {
        // modified is cleared first, so the assertion below proves that this result changed the
        // document and not an earlier step.
        engine.modified = false;
        picker.run();
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        // The result goes back under the started intent, so it arrives with the request code the
        // editor used. The paste is checked only after the pause, resume and idle.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, result);
        controller.pause().resume();
        idle();
        assertTrue(engine.modified);
        return started;
    }

    @Test
    public void pickerResultsPasteIntoTheOpenImage() throws Exception {
        Intent red = new Intent().setData(png("r.png", 8, 8, Color.RED));
        assertEquals(Editor.REQUEST_IMPORT_IMAGE, pick(red, () -> editor.importImage(1)).requestCode);
        assertEquals(Color.RED, document().getPixel(0, 0));

        Bitmap green = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        // The camera returns no data intent, so the picture is written beforehand to the capture
        // file.
        try (FileOutputStream out = new FileOutputStream(FsUtils.getCaptureFile(editor))) {
            green.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ShadowActivity.IntentForResult camera = pick(null, () -> editor.captureImage(0));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // JPEG is lossy, so the check asks only for a high green channel rather than an exact
        // Color.GREEN.
        assertTrue(Color.green(document().getPixel(0, 0)) > 200);

        Intent blue = new Intent().setData(png("b.png", 8, 8, Color.BLUE));
        assertEquals(Editor.REQUEST_IMPORT_TEXTURE, pick(blue, () -> editor.importTexture(2)).requestCode);
        assertEquals(Color.BLUE, document().getPixel(0, 0));

        editor.importLibraryTexture(0);
        // peek leaves the library request queued, so the final pick call with an empty picker pops
        // it and returns the chosen texture.
        ShadowActivity.IntentForResult library = shadowOf(editor).peekNextStartedActivityForResult();
        assertEquals(Editor.REQUEST_IMPORT_LIBRARY_TEXTURE, library.requestCode);
        TextureLibActivity textures = Robolectric.buildActivity(TextureLibActivity.class, library.intent).setup().get();
        ListView list = (ListView) ((android.view.ViewGroup) textures.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, 0, 0);
        Intent chosen = shadowOf(textures).getResultIntent();
        pick(chosen, () -> { });
    }

    @Test
    public void importErrorsReachTheUserAsMessages() throws Exception {
        File text = new File(editor.getCacheDir(), "notes.png");
        // Text bytes under a .png name fail to decode, while gone.png does not exist. Each must
        // show its own message, with the decode error first.
        Files.write(text.toPath(), "not an image".getBytes());
        deliver(new Intent(Intent.ACTION_VIEW, Uri.fromFile(text)));
        deliver(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(editor.getCacheDir(), "gone.png"))));
        idle();
        List<String> messages = new ArrayList<>();
        for (Fragment fragment : editor.getFragmentManager().getFragments()) {
            if (fragment instanceof AlertDialogFragment) {
                // The message comes from the arg_dialog_content argument, so the check covers the
                // text passed to each dialog, not a rendered view.
                messages.add(String.valueOf(((AlertDialogFragment) fragment).getArguments().get("arg_dialog_content")));
            }
        }
        assertEquals("[" + editor.getString(R.string.import_error_decode) + ", "
                + editor.getString(R.string.import_error_not_found) + "]", messages.toString());
    }
}
