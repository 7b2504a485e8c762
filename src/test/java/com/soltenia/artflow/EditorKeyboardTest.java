/*
 * Checks Editor's keyboard help in two ways. The first is the Shift+/ key handler, which reacts
 * only when the ChromeOS system feature is reported. The second is onProvideKeyboardShortcuts,
 * whose groups come from the app's keymap, with a keymap.xml in the data folder overriding its
 * entries. List dialogs are counted by type across all fragments rather than looked up by tag, so
 * a duplicate would show in the count.
 */
package com.soltenia.artflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.KeyboardShortcutInfo;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/** The keyboard help: Shift+/ on ChromeOS and the system's shortcut list, from the keymap files. */
@RunWith(RobolectricTestRunner.class)
public class EditorKeyboardTest {

    /**
     * A slash key-down whose meta state includes shift and left shift.
     */
    private static final KeyEvent SHIFT_SLASH = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
            KeyEvent.KEYCODE_SLASH, 0, KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON);

    private static int shortcutLists(Editor editor) {
        int count = 0;
        for (Fragment fragment : editor.getFragmentManager().getFragments()) {
            if (fragment instanceof ShortcutsManager.ShortcutsListDialogFragment) count++;
        }
        return count;
    }

    @Test
    public void shiftSlashOnChromeOsOpensTheShortcutListOnce() {
        Editor editor = LaterRun.launch(1, null).get();
        editor.onKeyDown(KeyEvent.KEYCODE_SLASH, SHIFT_SLASH);
        LaterRun.idle(10);
        // Without the ChromeOS feature the press opens no list.
        assertEquals(0, shortcutLists(editor));

        shadowOf(editor.getPackageManager()).setSystemFeature("org.chromium.arc.device_management", true);
        assertTrue(editor.onKeyDown(KeyEvent.KEYCODE_SLASH, SHIFT_SLASH));
        LaterRun.idle(10);
        // The second press is still reported as handled, yet the count below stays at 1, so a list
        // already open is not opened again.
        assertTrue(editor.onKeyDown(KeyEvent.KEYCODE_SLASH, SHIFT_SLASH));
        LaterRun.idle(10);
        assertEquals(1, shortcutLists(editor));
        ShortcutsManager.ShortcutsListDialogFragment list = (ShortcutsManager.ShortcutsListDialogFragment)
                editor.getFragmentManager().findFragmentByTag("shortcuts_list_dlg");
        // Two category headers and the five bound shortcuts of assets/keymap.xml.
        assertEquals(7, ((AlertDialog) list.getDialog()).getListView().getAdapter().getCount());
    }

    private static List<KeyboardShortcutGroup> provided(Editor editor) {
        List<KeyboardShortcutGroup> groups = new ArrayList<>();
        editor.onProvideKeyboardShortcuts(groups, null, 0);
        return groups;
    }

    private static KeyboardShortcutInfo item(KeyboardShortcutGroup group, String label) {
        // contentEquals compares the label's characters whatever CharSequence type it is. Null
        // means no item carries that label.
        for (KeyboardShortcutInfo info : group.getItems()) if (label.contentEquals(info.getLabel())) return info;
        return null;
    }

    @Test
    public void providedShortcutsListTheKeymapGroupsWithTheUsersKeymapOverTheAppsOne() throws Exception {
        ActivityController<Editor> controller = LaterRun.launch(1, null);
        Editor editor = controller.get();
        List<KeyboardShortcutGroup> groups = provided(editor);
        assertEquals(2, groups.size());
        assertEquals("Edit", groups.get(0).getLabel().toString());
        assertEquals("Tools", groups.get(1).getLabel().toString());
        KeyboardShortcutInfo undo = item(groups.get(0), "Undo");
        assertEquals(KeyEvent.KEYCODE_Z, undo.getKeycode());
        // Undo comes from the app's keymap as Ctrl+Z, with META_CTRL_ON as its only modifier.
        assertEquals(KeyEvent.META_CTRL_ON, undo.getModifiers());
        assertEquals(KeyEvent.KEYCODE_B, item(groups.get(1), "Brush").getKeycode());

        try (FileWriter out = new FileWriter(new File(FsUtils.getDataPath(editor), "keymap.xml"))) {
            // The user's file binds only brush, to Alt+P. The groups are read again after the
            // pause and resume below.
            out.write("<shortcuts><shortcut action=\"brush\" key=\"P\" alt=\"true\" /></shortcuts>");
        }
        controller.pause().resume();
        groups = provided(editor);
        KeyboardShortcutInfo brush = item(groups.get(1), "Brush");
        assertEquals(KeyEvent.KEYCODE_P, brush.getKeycode());
        assertEquals(KeyEvent.META_ALT_ON, brush.getModifiers());
        // Undo keeps its Ctrl+Z from the app's keymap, and brush stays in Tools rather than moving
        // to Edit.
        assertEquals(KeyEvent.KEYCODE_Z, item(groups.get(0), "Undo").getKeycode());
        assertNull(item(groups.get(0), "Brush"));
    }
}
