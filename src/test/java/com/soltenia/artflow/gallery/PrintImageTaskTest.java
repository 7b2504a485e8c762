package com.soltenia.artflow.gallery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import androidx.core.content.FileProvider;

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
import java.lang.reflect.Field;
import java.util.Map;

/** The gallery prints an image: converted to JPEG, then printed through its FileProvider Uri. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintSpoolerStandIn.class)
public class PrintImageTaskTest {

    @Test
    public void theGalleryPrintsAnImageAsJpeg() throws Exception {
        // FileProvider keeps its roots in a static map, which outlives a test's storage dirs.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).get();
        File file = new File(FsUtils.getGalleryPath(gallery), "1a");
        ShadowGalleryUtils.writeDocument(file, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), 1, new Metadata());
        GalleryModel.ImageItem item = new GalleryModel().new ImageItem(gallery, file, false, 0, new Size(40, 30), 1);

        PrintSpoolerStandIn.jobs.clear();
        new PrintImageTask(gallery, item).run();
        for (int i = 0; i < 100 && (PrintSpoolerStandIn.jobs.isEmpty() || PrintSpoolerStandIn.jobs.get(0).laidOut == null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("print.jpg", PrintSpoolerStandIn.jobs.get(0).name);
        assertEquals(Boolean.TRUE, PrintSpoolerStandIn.jobs.get(0).laidOut);
    }
}
