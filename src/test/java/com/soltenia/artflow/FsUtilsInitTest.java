package com.soltenia.artflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.startup.InitializationProvider;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The folders come from the startup initializer that the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class FsUtilsInitTest {

    @Test
    public void manifestInitializerMakesFoldersKnownAndFileProviderServesCache() throws Exception {
        FileProviderRoots.forget();
        LaterRun.forgetInitializers();
        Context ctx = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(InitializationProvider.class,
                "com.soltenia.artflow.androidx-startup");

        // the no-argument getters (called by native code) need the initializer's DIRS
        assertEquals(ctx.getExternalCacheDir().getAbsolutePath(), FsUtils.getCachePath());
        assertEquals(ctx.getExternalFilesDir(null).getAbsolutePath(), FsUtils.getDataPath());
        assertTrue(new File(FsUtils.getGalleryPath(ctx)).isDirectory());

        // the camera capture and exports are handed out through the FileProvider
        Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider",
                FsUtils.getCaptureFile(ctx));
        assertEquals("content://com.soltenia.artflow.fileprovider/cache/capture.jpg", uri.toString());
    }
}
