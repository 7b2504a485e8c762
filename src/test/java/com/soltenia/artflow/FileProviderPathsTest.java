package com.soltenia.artflow;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Every file the app hands to other apps lies under a FileProvider root. */
@RunWith(RobolectricTestRunner.class)
public class FileProviderPathsTest {

    /** FileProvider keeps the roots it read (with each test's own folders) for the whole run. */
    @Before
    @After
    public void forgetRoots() throws Exception {
        FileProviderRoots.forget();
    }

    @Test
    public void exportPrintThumbnailAndCaptureFilesGetContentUris() {
        Context ctx = RuntimeEnvironment.getApplication();
        File[] shared = {
                FsUtils.getExportFile(ctx, new Format(2, "png")),            // Editor's export, share
                FsUtils.getExportFile(ctx, new Format(3, "jpg"), 0L, 1, 2),  // gallery's export
                FsUtils.getPrintFile(ctx),                                   // print
                new File(FsUtils.getCachePath(ctx), GalleryUtils.CURRENT_DOCUMENT_THUMB_RAW_FILE_NAME), // thumbnail
                FsUtils.getCaptureFile(ctx),                                 // camera
        };
        for (File file : shared) {
            assertEquals("content://com.soltenia.artflow.fileprovider/cache/" + file.getName(),
                    FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file).toString());
        }
    }
}
