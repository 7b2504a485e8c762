/*
 * Launches editors with LaterRun and inspects what leaving and pausing them leave behind. Exit
 * choices are read from the list of the exit_dialog fragment and one is clicked, and saves are
 * counted as visible files in the gallery folder. Those counts add up across the launches of one
 * test, going 0, 1, 2. Shortcut checks read ShortcutManager's dynamic list after a pause, and for
 * a disabled pinned shortcut they read a static field of Robolectric's ShadowShortcutManager.
 */
package com.soltenia.artflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.shadows.ShadowShortcutManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Leaving the editor (confirmExit, requestFinish) and the launcher shortcuts set on pause. */
@RunWith(RobolectricTestRunner.class)
public class EditorExitAndShortcutsTest {

    /**
     * Extras that ask Editor to open the named gallery file; the recent shortcut is checked below
     * to carry the same pair.
     */
    private static Bundle openSelected(String name) {
        Bundle extras = new Bundle();
        extras.putInt(Editor.EXTRA_REQUEST, Editor.REQUEST_OPEN_SELECTED);
        extras.putString(Editor.EXTRA_FILE_NAME, name);
        return extras;
    }

    /** Opens the exit prompt, checks its choices and picks one. */
    private static void exitChoosing(Editor editor, List<String> choices, int pick) {
        editor.confirmExit();
        LaterRun.idle(10);
        UnsavedChangesDialogFragment prompt =
                (UnsavedChangesDialogFragment) editor.getFragmentManager().findFragmentByTag("exit_dialog");
        ListView list = ((AlertDialog) prompt.getDialog()).getListView();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) shown.add(list.getAdapter().getItem(i).toString());
        assertEquals(choices, shown);
        // pick is an index into the shown choices, so its meaning depends on the list just
        // asserted. For example, 1 is Discard changes for a new image but Save a copy for one
        // opened from the gallery.
        list.performItemClick(list.getAdapter().getView(pick, null, list), pick, pick);
        LaterRun.idle(10);
    }

    private static int galleryFiles(Editor editor) {
        // Names starting with a dot are skipped, and a null from list() is counted as 0.
        String[] names = new File(FsUtils.getGalleryPath(editor)).list((dir, name) -> !name.startsWith("."));
        return names == null ? 0 : names.length;
    }

    @Test
    public void confirmExitSavesSavesACopyOrQuits() {
        Editor quit = LaterRun.launch(1, null).get();
        exitChoosing(quit, List.of("Save", "Discard changes"), 1);
        assertTrue(quit.isFinishing());
        assertEquals(0, galleryFiles(quit));

        Editor save = LaterRun.launch(1, null).get();
        exitChoosing(save, List.of("Save", "Discard changes"), 0);
        assertTrue(save.isFinishing());
        assertEquals(1, galleryFiles(save));

        String saved = new File(FsUtils.getGalleryPath(save)).list((dir, name) -> !name.startsWith("."))[0];
        // Reopening the saved file adds Save a copy as the middle choice. Picking it keeps the
        // first file and adds a second, so the count becomes 2.
        Editor copy = LaterRun.launch(1, openSelected(saved)).get();
        exitChoosing(copy, List.of("Save", "Save a copy", "Discard changes"), 1);
        assertTrue(copy.isFinishing());
        assertEquals(2, galleryFiles(copy));

        Editor finish = LaterRun.launch(1, null).get();
        finish.requestFinish();
        LaterRun.idle(10);
        assertTrue(finish.isFinishing());
    }

    @Test
    public void pauseSetsTheGalleryAndRecentShortcutsAndDropsRecentWithoutAFile() throws Exception {
        ActivityController<Editor> opened = LaterRun.launch(1, null);
        Editor editor = opened.get();
        Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        ShadowGalleryUtils.writeDocument(new File(FsUtils.getGalleryPath(editor), "5f00"), image, 1, new Metadata());
        // Destroying the first editor leaves the written document in the gallery for the next
        // launch to open.
        opened.pause().stop().destroy();

        ActivityController<Editor> withFile = LaterRun.launch(1, openSelected("5f00"));
        withFile.pause();
        ShortcutManager manager = withFile.get().getSystemService(ShortcutManager.class);
        ShortcutInfo gallery = find(manager.getDynamicShortcuts(), "gallery");
        assertEquals("com.soltenia.artflow.GALLERY", gallery.getIntent().getAction());
        assertEquals("com.soltenia.artflow.gallery.GalleryActivity", gallery.getIntent().getComponent().getClassName());
        assertEquals(4096, gallery.getIntent().getIntExtra("com.soltenia.artflow.gallery.MAX_IMAGE_WIDTH", 0));
        ShortcutInfo recent = find(manager.getDynamicShortcuts(), "recent");
        assertEquals("5f00", recent.getIntent().getStringExtra(Editor.EXTRA_FILE_NAME));
        assertEquals(Editor.REQUEST_OPEN_SELECTED, recent.getIntent().getIntExtra(Editor.EXTRA_REQUEST, 0));
        // The pin request goes through only once the shadow reports pinning as supported. The
        // pinned recent shortcut is what the blank editor later disables.
        shadowOf(manager).setIsRequestPinShortcutSupported(true);
        manager.requestPinShortcut(recent, null);
        withFile.stop().destroy();

        ActivityController<Editor> blank = LaterRun.launch(1, null);
        blank.pause();
        // The manager from the destroyed editor is read again, so the test relies on shortcut
        // state being shared with the blank editor's pause.
        assertTrue(find(manager.getDynamicShortcuts(), "gallery") != null);
        assertEquals(null, find(manager.getDynamicShortcuts(), "recent"));
        // The field is read by reflection with get(null) because it is static and not public.
        // Finding recent as a key shows that a pause with no file disables the pinned copy.
        Field disabled = ShadowShortcutManager.class.getDeclaredField("disabledPinnedShortcuts");
        disabled.setAccessible(true);
        assertTrue(((Map<?, ?>) disabled.get(null)).containsKey("recent"));
    }

    private static ShortcutInfo find(List<ShortcutInfo> shortcuts, String id) {
        for (ShortcutInfo shortcut : shortcuts) if (shortcut.getId().equals(id)) return shortcut;
        return null;
    }
}
