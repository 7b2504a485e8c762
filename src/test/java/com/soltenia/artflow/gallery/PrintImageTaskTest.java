/*
 * Writes a one-layer document into the gallery folder and runs PrintImageTask on it directly. It
 * then polls the recorded print jobs until the first job has a layout result, and checks the job
 * name and that layout succeeded.
 */
package com.soltenia.artflow.gallery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.soltenia.artflow.FileProviderRoots;
import com.soltenia.artflow.FsUtils;
import com.soltenia.artflow.Metadata;
import com.soltenia.artflow.ShadowGalleryUtils;
import com.soltenia.artflow.Size;
import com.soltenia.artflow.export.PrintSpoolerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** The gallery prints an image: converted to JPEG, then printed through its FileProvider Uri. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintSpoolerStandIn.class)
public class PrintImageTaskTest {

    @Test
    public void theGalleryPrintsAnImageAsJpeg() throws Exception {
        FileProviderRoots.forget();
        // The activity is built but not taken through its lifecycle. It serves only as the context
        // and the task's host.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).get();
        File file = new File(FsUtils.getGalleryPath(gallery), "1a");
        ShadowGalleryUtils.writeDocument(file, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), 1, new Metadata());
        // ImageItem is an inner class, so it is built from a bare GalleryModel instance. It is
        // created with not-current, a 40 by 30 size and one layer.
        GalleryModel.ImageItem item = new GalleryModel().new ImageItem(gallery, file, false, 0, new Size(40, 30), 1);

        PrintSpoolerStandIn.jobs.clear();
        new PrintImageTask(gallery, item).run();
        // The loop polls up to 100 times at 20 ms each, about two seconds, draining the main
        // looper each time, until a job exists and its laidOut is set.
        for (int i = 0; i < 100 && (PrintSpoolerStandIn.jobs.isEmpty() || PrintSpoolerStandIn.jobs.get(0).laidOut == null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("print.jpg", PrintSpoolerStandIn.jobs.get(0).name);
        assertEquals(Boolean.TRUE, PrintSpoolerStandIn.jobs.get(0).laidOut);
    }
}
