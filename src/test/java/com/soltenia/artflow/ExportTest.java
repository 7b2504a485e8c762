package com.soltenia.artflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.startup.InitializationProvider;

import com.soltenia.artflow.export.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Export, share, print and timelapse from the editor. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    private Editor editor;

    @Before
    public void start() {
        Robolectric.setupContentProvider(InitializationProvider.class, "com.soltenia.artflow.androidx-startup");
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        editor = EditorStartTest.launch().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment fragment(String tag) {
        editor.getFragmentManager().executePendingTransactions();
        return editor.getFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void theExportDialogConvertsTheImageIntoTheGallery() throws Exception {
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
        assertEquals(List.of("Gallery", "Save to a file", "Send", "Post to cloud"), labels);

        Spinner format = dialog.customView.findViewById(R.id.format);
        format.setSelection(2); // PSD is licensed: it asks for the upgrade and goes back to PNG
        idle();
        assertEquals(4, ((UpgradeDialogFragment) fragment("alert_dialog_fragment")).getDialogId());
        assertEquals(0, format.getSelectedItemPosition());
        format.setSelection(1); // JPEG has no background switch
        idle();
        assertEquals(View.GONE, dialog.customView.findViewById(R.id.background).getVisibility());

        targets.performItemClick(null, 0, 0);
        idle();
        assertEquals(3, editor.getSharedPreferences("local_settings.prefs", 0)
                .getInt("local.last_used_export_format", -1));
        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        try (Cursor c = editor.getContentResolver().query(images, new String[] {
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertTrue(c.getString(1), c.getString(1).startsWith("Sunset "));
            assertEquals("image/jpeg", c.getString(2));
            assertEquals("Pictures/ArtFlow", c.getString(3));
            try (InputStream in = editor.getContentResolver().openInputStream(
                    Uri.withAppendedPath(images, c.getString(0)))) {
                assertNotNull(BitmapFactory.decodeStream(in));
            }
        }
    }
}
