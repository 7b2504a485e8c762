/*
 * Exercises GalleryActivity end to end on images that GalleryModelTest.save writes into the
 * gallery folder. It covers opening, folder navigation, new images, imports, details, selection
 * actions, export, print, upgrade, backup and restore. The helpers start the activity and settle
 * it by draining both the model's executor and the main looper. They also read the started Editor
 * intent, build dialog answers the way the dialog framework would, and collect shown texts from a
 * view tree. Tests then assert on files on disk, the model's entries, breadcrumbs and started
 * intents.
 */
package com.soltenia.artflow.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltenia.artflow.Editor;
import com.soltenia.artflow.FsUtils;
import com.soltenia.artflow.GalleryUtils;
import com.soltenia.artflow.NewImageSpec;
import com.soltenia.artflow.R;
import com.soltenia.artflow.ShadowGalleryUtils;
import com.soltenia.artflow.Size;
import com.soltenia.util.AlertDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The gallery screen's jobs, on images saved through the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /**
     * Gallery root folder; it is created before each test so saves and listings have a place even
     * when empty.
     */
    File root;

    @Before
    public void setUp() {
        root = new File(FsUtils.getGalleryPath(RuntimeEnvironment.getApplication()));
        root.mkdirs();
        ShadowGalleryUtils.current = null; // no document open in the editor
    }

    /**
     * Builds the activity with the given intent, takes it through setup and settles it, so its
     * first listing is loaded before the test reads views.
     */
    static GalleryActivity start(Intent intent) throws Exception {
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        settle(activity);
        return activity;
    }

    /**
     * Each round blocks until a no-op job submitted to the model's executor has run, then runs
     * everything queued on the main looper. Three rounds let work that hops from the executor to
     * the main thread and back finish.
     */
    static void settle(GalleryActivity activity) throws Exception {
        for (int i = 0; i < 3; i++) {
            activity.adapter.getModel().executor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Takes the next started intent off the shadow's queue, so each call consumes one start, and
     * fails unless that intent targets Editor.
     */
    static Intent editorIntent(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Editor.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /** A dialog answer as the dialog framework hands it to the activity. */
    static AlertDialogFragment answer(int id, Bundle args) {
        AlertDialogFragment dialog = new AlertDialogFragment();
        // The activity tells answers apart by this id in the arguments; callers put any other
        // values the handler reads into args.
        args.putInt("arg_dialog_id", id);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Depth-first collection of the text of every TextView that isShown, meaning it and all its
     * ancestors are visible and it is attached; empty texts are included.
     */
    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown())
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /**
     * True when some shown text equals the string resource, resolved through the activity.
     */
    static boolean shows(Activity activity, int text) {
        return texts(activity.getWindow().getDecorView(), new ArrayList<>()).contains(activity.getString(text));
    }

    @Test
    public void tappingAnImageOpensItInTheEditorAndGalleryModeFinishes() throws Exception {
        File a = GalleryModelTest.save(root, 0x1000L, "Sea", Color.BLUE);
        // The GALLERY action opens gallery mode: no options menu is offered, and opening an image
        // ends the gallery.
        GalleryActivity activity = start(new Intent("com.soltenia.artflow.GALLERY"));
        assertTrue(texts(activity.recyclerView, new ArrayList<>()).contains("Sea"));
        assertFalse(activity.onCreateOptionsMenu(new org.robolectric.fakes.RoboMenu(activity)));

        View item = activity.recyclerView.findViewHolderForAdapterPosition(0).itemView;
        // A point a third of the way into the first item; getX and getY are relative to the
        // RecyclerView, the view that receives the events.
        float x = item.getX() + item.getWidth() / 3f, y = item.getY() + item.getHeight() / 3f;
        long now = android.os.SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point register as a tap on the item.
        activity.recyclerView.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        activity.recyclerView.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));

        Intent started = editorIntent(activity);
        // The Editor is started with request code 3, the tapped file's name and ASK_FOR_SAVE on.
        assertEquals(3, started.getIntExtra("com.soltenia.artflow.REQUEST", 0));
        assertEquals(a.getName(), started.getStringExtra("com.soltenia.artflow.FILE_NAME"));
        assertTrue(started.getBooleanExtra("com.soltenia.artflow.ASK_FOR_SAVE", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingTheCurrentImageReturnsToTheEditorAndAFlingPausesThumbnails() throws Exception {
        File a = GalleryModelTest.save(root, 0x1000L, null, Color.BLUE);
        // CURRENT_FILE_NAME marks a as the image already open in the Editor, with its size.
        GalleryActivity activity = start(new Intent().putExtra("com.soltenia.artflow.gallery.CURRENT_FILE_NAME", a.getName())
                .putExtra("com.soltenia.artflow.gallery.CURRENT_SIZE", new Size(40, 30)));

        // State 2 is RecyclerView's settling state after a fling and pauses the executor; state 0,
        // idle, resumes it.
        activity.scrollListener.onScrollStateChanged(activity.recyclerView, 2);
        assertTrue(activity.adapter.getModel().executor.pauseLock.paused);
        activity.scrollListener.onScrollStateChanged(activity.recyclerView, 0);
        assertFalse(activity.adapter.getModel().executor.pauseLock.paused);

        GalleryActivity.GalleryAdapter.ItemViewHolder holder =
                (GalleryActivity.GalleryAdapter.ItemViewHolder) activity.recyclerView.findViewHolderForAdapterPosition(0);
        // Enter on the current image's holder is handled, starts nothing and finishes the gallery.
        assertTrue(holder.onKey(holder.itemView, android.view.KeyEvent.KEYCODE_ENTER,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFolderOpensWithACrumbAndTheRootCrumbOrBackGoesUp() throws Exception {
        File trip = new File(root, "Trip");
        // The folder holds one image and is listed ahead of the root image, so position 0 is the
        // folder.
        File inside = GalleryModelTest.save(trip, 0x1000L, null, Color.RED);
        GalleryModelTest.save(root, 0x2000L, null, Color.RED);
        GalleryActivity activity = start(new Intent());

        activity.adapter.onItemClick(0);
        settle(activity);
        assertEquals(inside, activity.adapter.getModel().getEntry(0).getFile());
        // Inside a folder the breadcrumbs show two crumbs: the root and the folder.
        assertEquals(2, activity.breadcrumbs.container.getChildCount());

        // Clicking the root crumb returns to the top level, where currentFolder is null.
        activity.breadcrumbs.container.getChildAt(0).performClick();
        settle(activity);
        assertNull(activity.adapter.getModel().currentFolder);
        assertEquals(1, activity.breadcrumbs.container.getChildCount());
        assertEquals(trip, activity.adapter.getModel().getEntry(0).getFile());

        activity.adapter.onItemClick(0);
        settle(activity);
        // Back inside a folder goes up one level instead of finishing the activity.
        activity.onBackPressed();
        settle(activity);
        assertNull(activity.adapter.getModel().currentFolder);
        assertEquals(1, activity.breadcrumbs.container.getChildCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void speedDialStartsNewImagesAtTheScreenAndTheLastSize() throws Exception {
        GalleryActivity activity = start(new Intent());
        // apply updates the in-memory preferences at once, so the second activity reads 640 by 480
        // as the last size used.
        activity.prefs.localPrefs.edit().putInt("local.recent_image_width", 640)
                .putInt("local.recent_image_height", 480).apply();
        activity = start(new Intent());

        // The default button starts request 2 at the screen-based default size.
        activity.findViewById(R.id.fab_new_image_default).performClick();
        Intent started = editorIntent(activity);
        assertEquals(2, started.getIntExtra("com.soltenia.artflow.REQUEST", 0));
        NewImageSpec spec = started.getParcelableExtra("com.soltenia.artflow.NEW_IMAGE_SPEC");
        Size screen = GalleryUtils.getDefaultImageSize(activity);
        assertEquals(screen.width, spec.size.width);

        activity.findViewById(R.id.fab_new_image_initial).performClick();
        spec = editorIntent(activity).getParcelableExtra("com.soltenia.artflow.NEW_IMAGE_SPEC");
        assertEquals(640, spec.size.width);
        assertEquals(480, spec.size.height);

        activity.findViewById(R.id.fab_new_image_customize).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        com.soltenia.artflow.NewImageDialogFragment dialog = (com.soltenia.artflow.NewImageDialogFragment)
                activity.getFragmentManager().findFragmentByTag("alert_dialog_fragment");
        dialog.widthLayout.getEditText().setText("800");
        dialog.heightLayout.getEditText().setText("600");
        dialog.dpiLayout.getEditText().setText("150");
        // onPositive reads the three fields, so the spec carries 800 by 600 at 150 dpi.
        activity.onPositive(dialog);
        spec = editorIntent(activity).getParcelableExtra("com.soltenia.artflow.NEW_IMAGE_SPEC");
        assertEquals(800, spec.size.width);
        assertEquals(600, spec.size.height);
        assertEquals(150, spec.metadata.dpi);
    }

    /** A document provider with one image. */
    public static class Documents extends android.content.ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Returns one row for any query: every requested column reads "1" except mime_type, which
         * reads image/png.
         */
        public android.database.Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
                row[i] = "mime_type".equals(columns[i]) ? "image/png" : "1";
            cursor.addRow(row);
            return cursor;
        }
        public String getType(Uri uri) { return "image/png"; }
        public Uri insert(Uri uri, android.content.ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aReadableImportGoesToTheEditor() throws Exception {
        // Registers the provider under test.documents so the content URI below resolves to it.
        Robolectric.setupContentProvider(Documents.class, "test.documents");
        GalleryActivity activity = start(new Intent());
        Uri uri = Uri.parse("content://test.documents/document/1");

        // Request code 1 with RESULT_OK is handled as an import; a readable image goes to the
        // Editor as ACTION_VIEW on the same URI.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setDataAndType(uri, "image/png"));

        Intent started = editorIntent(activity);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(uri, started.getData());

        // a picker's result carries no type: the document's own type goes to the editor
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("image/png", editorIntent(activity).getType());
    }

    @Test
    public void anImportThatCannotBeReadShowsTheMessage() throws Exception {
        GalleryActivity activity = start(new Intent());

        // No provider serves this authority, so the document cannot be read and no Editor start
        // follows.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/document/1")));
        // Idling lets the message reach the screen.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(shows(activity, R.string.message_import_bad_type));
    }

    @Test
    public void unsavedChangesAreSavedBeforeOpeningOrDiscarded() throws Exception {
        File a = GalleryModelTest.save(root, 0x1000L, null, Color.BLUE);
        // MODIFIED marks the Editor as holding unsaved changes, so clicking an image waits for a
        // dialog answer instead of opening it.
        Intent intent = new Intent().putExtra("com.soltenia.artflow.gallery.MODIFIED", true);
        GalleryActivity activity = start(intent);
        activity.adapter.onItemClick(0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        Bundle args = new Bundle();
        args.putString("open_image_file_name", a.getName());

        // a failed save opens nothing and leaves no busy message
        activity.onItemClick(answer(3, args), 1);
        // join waits for the save task; idling then runs its completion on the main thread.
        activity.task.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(activity.getFragmentManager().findFragmentByTag("progress_fragment_tag"));

        // With a document open, choice 1 saves it and then opens the chosen image; the save task's
        // filePath holds a readable document.
        ShadowGalleryUtils.current = new ShadowGalleryUtils.Document(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        activity.onItemClick(answer(3, args), 1);
        activity.task.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getName(), editorIntent(activity).getStringExtra("com.soltenia.artflow.FILE_NAME"));
        File saved = new File(((GalleryActivity.SaveAsTask) activity.task).filePath);
        assertNotNull(ShadowGalleryUtils.read(saved));

        // Choice 3 opens the image straight away, with no task to wait for.
        activity.onItemClick(answer(3, args), 3);
        assertEquals(a.getName(), editorIntent(activity).getStringExtra("com.soltenia.artflow.FILE_NAME"));
    }

    @Test
    public void detailsFromThePhoneScreenRetitleTheImage() throws Exception {
        File a = GalleryModelTest.save(root, 0x1000L, null, Color.BLUE);
        GalleryActivity activity = start(new Intent());
        // On a phone layout the image menu starts GalleryDetailsActivity instead of showing a
        // drawer.
        activity.findViewById(R.id.gallery_imageMenu).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryDetailsActivity.class.getName(), details.getComponent().getClassName());

        // The details result, request 7, carries the file, title and dpi; handling it writes the
        // metadata, and the settled listing shows the new title.
        activity.onActivityResult(7, Activity.RESULT_OK, new Intent()
                .putExtra("com.soltenia.artflow.gallery.EXTRA_DETAILS_FILE", a)
                .putExtra("com.soltenia.artflow.gallery.EXTRA_DETAILS_TITLE", "Harbour")
                .putExtra("com.soltenia.artflow.gallery.EXTRA_DETAILS_DPI", 300));
        settle(activity);

        assertEquals("Harbour", GalleryUtils.loadMetadata(activity, a).title);
        assertTrue(texts(activity.recyclerView, new ArrayList<>()).contains("Harbour"));
    }

    /**
     * sw600dp selects the tablet layout, where details live in a drawer fragment instead of a
     * separate activity.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void detailsOnATabletAreADrawerSavedWhenItCloses() throws Exception {
        File a = GalleryModelTest.save(root, 0x1000L, null, Color.BLUE);
        GalleryActivity activity = start(new Intent());
        activity.findViewById(R.id.gallery_imageMenu).performClick();
        androidx.drawerlayout.widget.DrawerLayout drawer = activity.findViewById(R.id.gallery_activity);
        GalleryDetailsFragment details = (GalleryDetailsFragment) activity.getFragmentManager().findFragmentById(R.id.gallery_details_drawer);
        assertTrue(details.isActive);
        // Robolectric draws no frames, so the drawer's slides are completed by hand
        drawer.openDrawer(androidx.core.view.GravityCompat.END, false);
        details.titleLayout.getEditText().setText("Harbour");

        // Back closes the drawer rather than finishing the activity, and closing the drawer saves
        // the edited title.
        activity.onBackPressed();
        drawer.closeDrawer(androidx.core.view.GravityCompat.END, false);
        settle(activity);

        assertEquals("Harbour", GalleryUtils.loadMetadata(activity, a).title);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aFolderIsRenamedThroughTheInputDialog() throws Exception {
        File trip = new File(root, "Trip");
        File inside = GalleryModelTest.save(trip, 0x1000L, null, Color.RED);
        GalleryActivity activity = start(new Intent());
        // The first folder menu found belongs to Trip and opens the rename input dialog.
        activity.findViewById(R.id.gallery_folderMenu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        com.soltenia.artflow.util.InputDialogFragment dialog = (com.soltenia.artflow.util.InputDialogFragment)
                activity.getFragmentManager().findFragmentByTag("alert_dialog_fragment");
        ((com.google.android.material.textfield.TextInputLayout) dialog.customView.findViewById(R.id.input_edit_text_layout))
                .getEditText().setText("Holiday");

        // Confirming renames Trip to Holiday; the image inside moves with it, and the listing
        // shows the new folder.
        activity.onPositive(dialog);
        settle(activity);

        File holiday = new File(root, "Holiday");
        assertTrue(new File(holiday, inside.getName()).isFile());
        assertEquals(holiday, activity.adapter.getModel().getEntry(0).getFile());
    }

    @Test
    public void selectionOffersTheActionsItsItemsAllowAndDeletes() throws Exception {
        File trip = new File(root, "Trip");
        // The listing holds the folder at 0 and the images at 2 and 3; entry 1 carries no file, as
        // the final check shows.
        GalleryModelTest.save(trip, 0x3000L, null, Color.RED);
        File a = GalleryModelTest.save(root, 0x1000L, null, Color.RED);
        File b = GalleryModelTest.save(root, 0x2000L, null, Color.BLUE);
        GalleryActivity activity = start(new Intent());
        GalleryModel model = activity.adapter.getModel();

        activity.selection.tracker.select(model.getEntry(2).getId());
        shadowOf(Looper.getMainLooper()).idle();
        // With only an image selected, print and create-folder are offered and move is not.
        Menu menu = activity.selection.actionMode.getMenu();
        assertTrue(menu.findItem(R.id.gallery_printSelected).isVisible());
        assertTrue(menu.findItem(R.id.gallery_createFolder).isVisible());
        assertFalse(menu.findItem(R.id.gallery_selectToMove).isVisible());
        // Adding the folder to the selection hides print and share.
        activity.selection.tracker.select(model.getEntry(0).getId());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu.findItem(R.id.gallery_printSelected).isVisible());
        assertFalse(menu.findItem(R.id.gallery_shareSelected).isVisible());
        activity.selection.tracker.deselect(model.getEntry(0).getId());
        activity.selection.tracker.select(model.getEntry(3).getId());
        shadowOf(Looper.getMainLooper()).idle();

        // Answer id 1, confirmed, deletes the selected images at positions 2 and 3.
        activity.onPositive(answer(1, new Bundle()));
        settle(activity);

        assertFalse(a.exists());
        assertFalse(b.exists());
        // Only the folder and the entry with no file remain, and the selection is cleared.
        assertEquals(Arrays.asList(trip, null), Arrays.asList(model.getEntry(0).getFile(), model.getEntry(1).getFile()));
        assertEquals(2, model.entries.size());
        assertFalse(activity.selection.tracker.hasSelection());
    }

    @Test
    public void selectedImagesDroppedOnAFolderMoveIntoIt() throws Exception {
        File trip = new File(root, "Trip");
        GalleryModelTest.save(trip, 0x3000L, null, Color.RED);
        File a = GalleryModelTest.save(root, 0x1000L, null, Color.RED);
        GalleryActivity activity = start(new Intent());
        View folder = activity.recyclerView.findViewHolderForAdapterPosition(0).itemView;
        // A listener bound to this activity's selection support receives the drag events directly.
        SelectionSupport.GalleryListener drag = activity.selection.new GalleryListener();
        // The dragged items are adapter position 2, the root image; the event's point is the
        // centre of the folder's view.
        SelectionSupport.DragItems items = new SelectionSupport.DragItems(new ArrayList<>(Arrays.asList(2)));
        org.robolectric.shadows.DragEventBuilder event = org.robolectric.shadows.DragEventBuilder.newBuilder()
                .setLocalState(items).setX(folder.getX() + folder.getWidth() / 2f).setY(folder.getY() + folder.getHeight() / 2f);

        // Started, location and drop come in the order a real drag delivers them; the drop returns
        // true when it lands on the folder.
        drag.onDrag(activity.recyclerView, event.setAction(android.view.DragEvent.ACTION_DRAG_STARTED).build());
        drag.onDrag(activity.recyclerView, event.setAction(android.view.DragEvent.ACTION_DRAG_LOCATION).build());
        assertTrue(drag.onDrag(activity.recyclerView, event.setAction(android.view.DragEvent.ACTION_DROP).build()));
        settle(activity);

        assertTrue(new File(trip, a.getName()).isFile());
        assertEquals(trip, activity.adapter.getModel().getEntry(0).getFile());
        assertEquals(2, activity.adapter.getItemCount());
    }

    @Test
    public void emptyingAFolderRemovesItAndReturnsToTheRoot() throws Exception {
        File trip = new File(root, "Trip");
        File inside = GalleryModelTest.save(trip, 0x1000L, null, Color.RED);
        GalleryActivity activity = start(new Intent());
        activity.adapter.onItemClick(0);
        settle(activity);
        // Selecting the folder's only image and confirming deletion leaves the folder empty.
        activity.selection.tracker.select(activity.adapter.getModel().getEntry(0).getId());

        activity.onPositive(answer(1, new Bundle()));
        settle(activity);

        // An emptied folder is removed from disk, and the view returns to the root with one crumb.
        assertFalse(inside.exists());
        assertFalse(trip.exists());
        assertNull(activity.adapter.getModel().currentFolder);
        assertEquals(1, activity.breadcrumbs.container.getChildCount());
    }

    @Test
    public void copiesAndNewFoldersComeFromTheActionMode() throws Exception {
        File a = GalleryModelTest.save(root, 0x1000L, "Sea", Color.RED);
        GalleryActivity activity = start(new Intent());
        GalleryModel model = activity.adapter.getModel();
        activity.selection.tracker.select(model.getEntry(0).getId());
        shadowOf(Looper.getMainLooper()).idle();

        // Copying the selected image adds a second entry.
        activity.selection.actionMode.getMenu().performIdentifierAction(R.id.gallery_copySelected, 0);
        settle(activity);
        assertEquals(2, model.entries.size());

        activity.selection.tracker.select(model.getEntry(0).getId());
        activity.selection.tracker.select(model.getEntry(1).getId());
        // With both images selected, create-folder opens the name dialog; confirming with Sea
        // moves both into a new folder of that name.
        activity.selection.actionMode.getMenu().performIdentifierAction(R.id.gallery_createFolder, 0);
        shadowOf(Looper.getMainLooper()).idle();
        com.soltenia.artflow.util.InputDialogFragment dialog = (com.soltenia.artflow.util.InputDialogFragment) activity.getFragmentManager().findFragmentByTag("alert_dialog_fragment");
        ((com.google.android.material.textfield.TextInputLayout) dialog.customView.findViewById(R.id.input_edit_text_layout))
                .getEditText().setText("Sea");
        activity.onPositive(dialog);
        settle(activity);

        File[] moved = new File(root, "Sea").listFiles();
        assertEquals(2, moved.length);
        assertEquals(GalleryModel.GalleryEntry.EntryKind.FOLDER, model.getEntry(0).getKind());
        assertEquals(1, model.entries.size());
    }

    @Test
    public void printConvertsTheImageForThePrinter() throws Exception {
        GalleryModelTest.save(root, 0x1000L, null, Color.RED);
        GalleryActivity activity = start(new Intent());
        activity.selection.tracker.select(activity.adapter.getModel().getEntry(0).getId());
        shadowOf(Looper.getMainLooper()).idle();
        File print = FsUtils.getPrintFile(activity);
        // Removing any earlier print file makes the final decode prove that this print wrote it.
        print.delete();

        activity.selection.actionMode.getMenu().performIdentifierAction(R.id.gallery_printSelected, 0);
        // the task runs on AsyncTask's serial executor: wait for it to end
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // The countdown is queued behind the print task on the same serial executor, so await
        // returns only after that task has run.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(android.graphics.BitmapFactory.decodeFile(print.getAbsolutePath()));
    }

    @Test
    public void shareConvertsTheSelectionForTheExporter() throws Exception {
        GalleryModelTest.save(root, 0x1000L, "Sea", Color.RED);
        GalleryActivity activity = start(new Intent());
        activity.selection.tracker.select(activity.adapter.getModel().getEntry(0).getId());
        // An ExportTask whose exporter records the file and name pairs it receives.
        com.soltenia.artflow.Exporter.ExportTask done = new com.soltenia.artflow.Exporter.ExportTask();
        done.activity = activity;
        List<android.util.Pair<File, String>> exported = new ArrayList<>();
        done.exporter = new com.soltenia.artflow.Exporter() {
            public int getPriority() { return 0; }
            public int getTitleRes() { return 0; }
            public int getIconRes() { return 0; }
            public boolean canExport(Activity a, com.soltenia.artflow.Format f, boolean m) { return true; }
            public void prepare(Activity a) { }
            public void exportFiles(Activity a, List<android.util.Pair<File, String>> files, com.soltenia.artflow.Format f) {
                exported.addAll(files);
            }
        };

        // Runs the export on the test thread; each selected image is converted to a file and
        // paired with its title.
        new ExportImagesTask(activity, new com.soltenia.artflow.Format(2, "png"), true, done).run();

        assertEquals("Sea", exported.get(0).second);
        assertNotNull(android.graphics.BitmapFactory.decodeFile(exported.get(0).first.getAbsolutePath()));
    }

    @Test
    public void shareFromTheExportDialogSendsTheSelectedImagesAsFileProviderUris() throws Exception {
        com.soltenia.artflow.FileProviderRoots.forget();
        GalleryModelTest.save(root, 0x1000L, "Sea", Color.RED);
        GalleryModelTest.save(root, 0x2000L, "Sky", Color.BLUE);
        GalleryActivity activity = start(new Intent());
        // another app on the device takes several images at once
        android.content.ComponentName mail = new android.content.ComponentName("org.example.mail", "org.example.mail.Compose");
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        // The component and its filter are registered with the shadow package manager so that
        // resolving the send intent finds it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, filter);
        activity.selection.tracker.select(activity.adapter.getModel().getEntry(0).getId());
        activity.selection.tracker.select(activity.adapter.getModel().getEntry(1).getId());
        shadowOf(Looper.getMainLooper()).idle();

        activity.selection.actionMode.getMenu().performIdentifierAction(R.id.gallery_shareSelected, 0);
        shadowOf(Looper.getMainLooper()).idle();
        com.soltenia.artflow.Exporter.ExportDialogFragment dialog = (com.soltenia.artflow.Exporter.ExportDialogFragment)
                activity.getFragmentManager().findFragmentByTag("export_dialog_frag");
        android.widget.Spinner format = dialog.customView.findViewById(R.id.format);
        format.setSelection(2); // PSD asks for the upgrade and stays on PNG
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentByTag("alert_dialog_fragment") instanceof com.soltenia.artflow.UpgradeDialogFragment);
        assertEquals(0, format.getSelectedItemPosition());
        android.widget.ListView targets = dialog.customView.findViewById(R.id.export_targets);
        // The send target is looked up by its label rather than by a fixed position in the list.
        int send = -1;
        for (int i = 0; i < targets.getCount(); i++)
            if (activity.getString(R.string.menu_send).equals(targets.getItemAtPosition(i).toString()))
                send = i;
        targets.performItemClick(null, send, 0);
        // Waits for the export task on the serial executor, as in the print test.
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
        shadowOf(Looper.getMainLooper()).idle();

        // Both selected images go out in one ACTION_SEND_MULTIPLE of type image/png, each as a
        // FileProvider URI that opens and decodes through the content resolver.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("image/png", sent.getType());
        ArrayList<Uri> streams = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        for (Uri stream : streams) {
            assertEquals("com.soltenia.artflow.fileprovider", stream.getAuthority());
            try (java.io.InputStream in = activity.getContentResolver().openInputStream(stream)) {
                assertEquals(40, android.graphics.BitmapFactory.decodeStream(in).getWidth());
            }
        }
        // The busy message is gone once sharing has started.
        assertNull(activity.getFragmentManager().findFragmentByTag("progress_fragment_tag"));
    }

    @Test
    public void upgradeIsOfferedAndItsPurchaseStaysUnpaid() throws Exception {
        GalleryActivity activity = start(new Intent());

        // requestUpgrade with 16 opens UpgradeDialogFragment; the positive answer to dialog id 5
        // starts the purchase.
        activity.requestUpgrade(16);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentByTag("alert_dialog_fragment") instanceof com.soltenia.artflow.UpgradeDialogFragment);
        activity.onPositive(answer(5, new Bundle()));
        shadowOf(Looper.getMainLooper()).idle();

        // 16 and 0x10 are the same bit; it stays clear after the purchase flow.
        assertEquals(0, Editor.getLicensedFeatures() & 0x10);
    }

    @Test
    public void backupWritesTheManifestFirstAndRestoreKeepsToItsRules() throws Exception {
        File a = GalleryModelTest.save(root, 0x1000L, "Sea", Color.RED);
        GalleryActivity activity = start(new Intent());
        File zip = new File(activity.getCacheDir(), "backup.zip");
        // The backup runs on the test thread; the archive's first entry is the ARTF.BACKUP
        // manifest, followed by the image under its file name.
        new GalleryActivity.BackupTask(activity, Uri.fromFile(zip)).run();
        try (ZipFile file = new ZipFile(zip)) {
            List<ZipArchiveEntry> entries = Collections.list(file.getEntriesInPhysicalOrder());
            assertEquals("ARTF.BACKUP", entries.get(0).getName());
            assertEquals(a.getName(), entries.get(1).getName());
        }

        // restore: one new image, one outside the gallery, one not ARTF, one older than the local copy
        File newer = GalleryModelTest.save(root, System.currentTimeMillis(), "Mine", Color.RED);
        // The same image bytes feed three entries, so only their names and times decide what is
        // restored.
        byte[] image = Files.readAllBytes(a.toPath());
        try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(zip)) {
            put(out, "ARTF.BACKUP", "{}".getBytes());
            put(out, "2000", image);
            put(out, "../3000", image);
            put(out, "4000", "not an image".getBytes());
            // This entry has newer's name but carries put's fixed time, which is older than the
            // local copy saved just now.
            put(out, newer.getName(), image);
        }
        GalleryActivity.RestoreTask restore = new GalleryActivity.RestoreTask(activity, Uri.fromFile(zip));
        // activityRef is set by hand because the task is run directly here.
        restore.activityRef = new java.lang.ref.WeakReference<>(activity);
        restore.run();
        settle(activity);

        // 2000 is restored, ../3000 would land outside the gallery and is not written, 4000 is not
        // an image and is skipped, and newer keeps its title Mine. The listing then has a, 2000
        // and newer.
        assertTrue(new File(root, "2000").isFile());
        assertFalse(new File(root.getParentFile(), "3000").exists());
        assertFalse(new File(root, "4000").exists());
        assertEquals("Mine", GalleryUtils.loadMetadata(activity, newer).title);
        assertEquals(3, activity.adapter.getItemCount());

        // a file that is not a backup fails, and its busy message goes
        Files.write(zip.toPath(), "not a zip".getBytes());
        // Request code 10 starts a restore from the chosen file; executing pending transactions
        // shows the progress fragment at once.
        activity.onActivityResult(10, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        activity.getFragmentManager().executePendingTransactions();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("progress_fragment_tag"));
        // Once the failed task and its main-thread completion have run, the progress fragment is
        // removed.
        activity.task.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("progress_fragment_tag"));
    }

    /**
     * Writes one entry whose last-modified time is a fixed value, older than the files this test
     * saves with current timestamps.
     */
    static void put(ZipArchiveOutputStream out, String name, byte[] data) throws Exception {
        ZipArchiveEntry entry = new ZipArchiveEntry(name);
        entry.setLastModifiedTime(FileTime.fromMillis(946684800000L));
        out.putArchiveEntry(entry);
        out.write(data);
        out.closeArchiveEntry();
    }

    @Test
    public void settingsOpenFromTheMenu() throws Exception {
        GalleryActivity activity = start(new Intent());
        // Outside gallery mode the options menu exists, and its settings item starts
        // SettingsActivity.
        assertTrue(activity.onCreateOptionsMenu(new org.robolectric.fakes.RoboMenu(activity)));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.actionSettings));

        assertEquals(com.soltenia.artflow.settings.SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
