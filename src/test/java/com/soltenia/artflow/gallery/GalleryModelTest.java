/*
 * Tests GalleryModel, a fragment with no view, against documents written into the app's gallery
 * folder. The model does its work on its executor and applies the results through the main looper,
 * so every action is followed by settle. The tests cover the scan order and which files are
 * skipped, background thumbnails, moving images into and out of folders, copying, renaming a
 * folder, and saving edited details. The last test sends a message for an entry that is not in the
 * list.
 */
package com.soltenia.artflow.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;

import com.soltenia.artflow.FsUtils;
import com.soltenia.artflow.GalleryUtils;
import com.soltenia.artflow.Metadata;
import com.soltenia.artflow.ShadowGalleryUtils;
import com.soltenia.artflow.Size;
import com.soltenia.artflow.gallery.GalleryModel.GalleryEntry;
import com.soltenia.artflow.gallery.GalleryModel.GalleryEntry.EntryKind;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The gallery model: scanning a folder, thumbnails, moving, copying, renaming and metadata. */
@RunWith(RobolectricTestRunner.class)
public class GalleryModelTest {

    Activity activity;
    File root;

    @Before
    public void setUp() {
        // The activity only hosts the model fragment and gives the context used to find the
        // gallery path.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new File(FsUtils.getGalleryPath(activity));
        root.mkdirs();
        // current is a static field, so it is reset for every test rather than carried over from
        // the previous one.
        ShadowGalleryUtils.current = null; // no document open in the editor
    }

    /** Saves an image as the engine does, named by its creation time in hex. */
    static File save(File dir, long created, String title, int color) throws Exception {
        // The image is 40 by 30, which the thumbnail width check later relies on.
        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        Metadata metadata = new Metadata();
        metadata.title = title;
        // The stored timestamp differs from the time in the name, so a copy's reset timestamp of 0
        // can be told apart from the original's.
        metadata.timestamp = created + 1000;
        // The file is named by the hex creation time, for example 0x1500L becomes "1500".
        File file = new File(dir, Long.toHexString(created));
        // Every saved document has two layers, which the layersCount check reads back.
        ShadowGalleryUtils.writeDocument(file, image, 2, metadata);
        return file;
    }

    GalleryModel open(Bundle args) throws Exception {
        GalleryModel model = new GalleryModel();
        model.setArguments(args);
        // commitNow attaches the model at once, so settle can wait for whatever work attaching it
        // started. The args may be null.
        activity.getFragmentManager().beginTransaction().add(model, "gallery_model_fragment").commitNow();
        settle(model);
        return model;
    }

    /**
     * Each round submits an empty task and blocks on its future, then runs all pending main-looper
     * messages. Three rounds let work that passes between the executor and the main thread more
     * than once finish.
     */
    static void settle(GalleryModel model) throws Exception {
        for (int i = 0; i < 3; i++) {
            model.executor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static File fileOf(GalleryModel model, int i) {
        // A separator entry gives a null file, as the folder test expects at index 1.
        return model.entries.get(i).getFile();
    }

    @Test
    public void scanListsFoldersThenCurrentThenNewestAndSkipsOthers() throws Exception {
        File older = save(root, 0x1000L, "Older", Color.RED);
        File newer = save(root, 0x2000L, null, Color.BLUE);
        File current = save(root, 0x1500L, "Current", Color.GREEN);
        File folder = new File(root, "Sketches");
        folder.mkdirs();
        save(folder, 0x3000L, null, Color.BLACK);
        // An empty folder, a file ending in .tmp and a file that is not an image are all added,
        // yet none of them shows up among the five entries.
        new File(root, "Empty").mkdirs();
        Files.write(new File(root, "4000.tmp").toPath(), new byte[] {1});
        Files.write(new File(root, "5000").toPath(), "not an image".getBytes());
        Bundle args = new Bundle();
        // The current document is named by its file name and given with its size and layer count.
        args.putString("arg_gallery_model_current_file_name", current.getName());
        args.putParcelable("arg_gallery_model_current_size", new Size(40, 30));
        args.putInt("arg_gallery_model_current_layers_count", 2);

        GalleryModel model = open(args);

        assertEquals(Arrays.asList(EntryKind.FOLDER, EntryKind.SEPARATOR, EntryKind.IMAGE, EntryKind.IMAGE, EntryKind.IMAGE),
                Arrays.asList(model.entries.stream().map(GalleryEntry::getKind).toArray()));
        assertEquals(folder, fileOf(model, 0));
        // The current image, "1500", comes first even though "2000" is newer. After it the images
        // run newest first: "2000", then "1000".
        assertEquals(Arrays.asList(current, newer, older), Arrays.asList(fileOf(model, 2), fileOf(model, 3), fileOf(model, 4)));
        GalleryModel.ImageItem first = (GalleryModel.ImageItem) model.entries.get(2);
        assertTrue(first.current);
        assertEquals("Current", first.metadata.title);
        assertNull(((GalleryModel.ImageItem) model.entries.get(3)).metadata.title);
        assertEquals(2, ((GalleryModel.ImageItem) model.entries.get(4)).layersCount);

        // thumbnails load in the background: the first ask starts the load
        GalleryModel.getThumbnail(model, model.entries.get(4));
        // A folder entry is asked for a thumbnail too. The first call only starts the load, so its
        // result is ignored.
        GalleryModel.getThumbnail(model, model.entries.get(0));
        settle(model);
        // After settling, the same call returns the loaded bitmap, which is 40 wide like the saved
        // image.
        Bitmap thumb = GalleryModel.getThumbnail(model, model.entries.get(4));
        assertEquals(40, thumb.getWidth());
        assertNotNull(GalleryModel.getThumbnail(model, model.entries.get(0)));
    }

    @Test
    public void createFolderMovesTheImagesIntoIt() throws Exception {
        File a = save(root, 0x1000L, null, Color.RED);
        File b = save(root, 0x2000L, null, Color.BLUE);
        File c = save(root, 0x3000L, null, Color.GREEN);
        GalleryModel model = open(null);

        // Entries are newest first (c, b, a), so indices 1 and 2 pick b and a.
        model.moveToFolder("Trip", new ArrayList<>(Arrays.asList(1, 2)));
        settle(model);

        File trip = new File(root, "Trip");
        assertTrue(new File(trip, b.getName()).isFile());
        assertTrue(new File(trip, a.getName()).isFile());
        assertTrue(c.isFile());
        // The list becomes the new folder, a separator, then c, the one image left in the root.
        assertEquals(Arrays.asList(trip, null, c),
                Arrays.asList(fileOf(model, 0), fileOf(model, 1), fileOf(model, 2)));
    }

    @Test
    public void movingEverythingOutOfAFolderRemovesItAndReturnsToTheRoot() throws Exception {
        File trip = new File(root, "Trip");
        File a = save(trip, 0x1000L, null, Color.RED);
        GalleryModel model = open(null);
        // Inside the folder there are no subfolders, so the image is at index 0 with no separator
        // before it.
        model.openFolder(trip);
        settle(model);
        assertEquals(a, fileOf(model, 0));

        // A null target moves the image to the gallery root.
        model.moveToFolder(null, new ArrayList<>(Arrays.asList(0)));
        settle(model);

        assertFalse(trip.exists());
        assertTrue(new File(root, a.getName()).isFile());
        // Emptying the folder deletes it and sets currentFolder back to null, which means the root
        // is shown.
        assertNull(model.currentFolder);
        assertEquals(new File(root, a.getName()), fileOf(model, 0));
    }

    @Test
    public void copyGetsAFreshNameAndTime() throws Exception {
        File a = save(root, 0x1000L, "Original", Color.RED);
        GalleryModel model = open(null);
        // The task is given a copy of the entries list, so later changes to entries do not alter
        // what it reads.
        ArrayList<GalleryEntry> items = new ArrayList<>(model.entries);

        model.executor.submit(new CopyImagesTask(model, items, 0));
        settle(model);

        assertEquals(2, model.entries.size());
        // Where the copy lands in the list is not fixed, so the test takes whichever file is not
        // the original.
        File copy = model.entries.get(0).getFile().equals(a) ? fileOf(model, 1) : fileOf(model, 0);
        assertTrue(copy.isFile());
        Metadata metadata = GalleryUtils.loadMetadata(activity, copy);
        assertEquals("Original", metadata.title);
        // The copy keeps the title but its timestamp is 0, not the original 0x1000 + 1000.
        assertEquals(0, metadata.timestamp);
    }

    @Test
    public void renameFolderMovesItAndUpdatesTheGrid() throws Exception {
        File trip = new File(root, "Trip");
        File a = save(trip, 0x1000L, null, Color.RED);
        GalleryModel model = open(null);
        File holiday = new File(root, "Holiday");

        // The task gets the old folder, its new path and the grid entry to update.
        model.executor.submit(new RenameFileTask(model, trip, holiday, model.entries.get(0)));
        settle(model);

        assertTrue(new File(holiday, a.getName()).isFile());
        assertFalse(trip.exists());
        assertEquals(holiday, fileOf(model, 0));
    }

    @Test
    public void editedDetailsAreSavedAndShown() throws Exception {
        File a = save(root, 0x1000L, null, Color.RED);
        GalleryModel model = open(null);

        model.executor.execute(new UpdateMetadataTask(model, a, "Harbour", 300));
        settle(model);

        Metadata metadata = GalleryUtils.loadMetadata(activity, a);
        assertEquals("Harbour", metadata.title);
        assertEquals(300, metadata.dpi);
        // The in-memory entry shows the new title as well, not only the file on disk.
        assertEquals("Harbour", ((GalleryModel.ImageItem) model.entries.get(0)).metadata.title);
    }

    @Test
    public void removingAnEntryNoLongerListedDoesNotCrash() throws Exception {
        save(root, 0x1000L, null, Color.RED);
        GalleryModel model = open(null);

        // The SeparatorItem is a new object that is not in entries. Handling the message on the
        // main looper must leave the single image entry alone.
        model.sendMessage(4, new GalleryModel.SeparatorItem());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, model.entries.size());
    }
}
