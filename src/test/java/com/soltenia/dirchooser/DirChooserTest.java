/*
 * Sends a PNG through a FileProvider URI to the folder chooser as an ACTION_SEND share. It first
 * checks that the chooser is among the activities that resolve the intent. Pressing Cancel must
 * finish the chooser and copy nothing. Opening it again, picking the first list row and pressing
 * Done must copy the image's bytes into the "Mine" folder.
 */
package com.soltenia.dirchooser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.soltenia.artflow.FileProviderRoots;
import com.soltenia.artflow.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A shared image goes into the folder chosen in the folder chooser. */
@RunWith(RobolectricTestRunner.class)
public class DirChooserTest {

    /**
     * The looper is idled after setup so that work the chooser posts on start has run before the
     * test clicks anything.
     */
    private DirChooser open(Intent send) {
        DirChooser chooser = Robolectric.buildActivity(DirChooser.class, send).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return chooser;
    }

    @Test
    public void aSharedImageIsCopiedIntoTheChosenFolderOnDoneAndNotOnCancel() throws Exception {
        FileProviderRoots.forget();
        Application app = RuntimeEnvironment.getApplication();
        // A folder on external storage becomes the destination; mkdirs returns true only if it was
        // created now, so the folder starts empty.
        File mine = new File(Environment.getExternalStorageDirectory(), "Mine");
        assertTrue(mine.mkdirs());
        File image = new File(app.getExternalCacheDir(), "painting.png");
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        // The image is shared as a content URI from this authority, not as a file path.
        Uri stream = FileProvider.getUriForFile(app, "com.soltenia.artflow.fileprovider", image);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, stream);
        List<String> targets = new ArrayList<>();
        // The assertion message lists every resolved activity name, so a failure shows what did
        // match.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(send, 0))
            targets.add(info.activityInfo.name);
        assertTrue(targets.toString(), targets.contains(DirChooser.class.getName()));

        DirChooser chooser = open(send);
        chooser.findViewById(R.id.actionbar_cancel).performClick();
        assertTrue(chooser.isFinishing());
        // After a cancel the folder must still be empty.
        assertEquals(0, mine.list().length);

        chooser = open(send);
        ExplorerFragment root = (ExplorerFragment) chooser.getFragmentManager().findFragmentById(R.id.explorer_fragment);
        // The test expects the first row of the root list to lead to Mine.
        root.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        chooser.findViewById(R.id.actionbar_done).performClick();
        assertTrue(chooser.isFinishing());
        // The copy keeps the shared file's name and exact bytes.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(mine, "painting.png").toPath()));
    }
}
