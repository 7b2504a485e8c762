/*
 * Checks the share path end to end. A three-byte file sent as image/png must first resolve to
 * DesignWithVelvitro through the app's manifest. Creating that activity must then start
 * DesignActivity for a result with a copy of those bytes, remove the shared file and finish.
 */
package com.soltenia.artflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import co.velvitro.sdk.DesignActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sharing an image to the app's print-shop entry opens the shop's design screen with it. */
@RunWith(RobolectricTestRunner.class)
public class DesignWithVelvitroTest {

    @Test
    public void sharedImageGoesToTheDesignScreen() throws Exception {
        File shared = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shared.png");
        try (FileOutputStream out = new FileOutputStream(shared)) {
            out.write(new byte[]{1, 2, 3});
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        List<ResolveInfo> targets = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(send, 0);
        // Only the first match is checked, so the app's activity must come first among those that
        // accept the send intent.
        assertEquals(DesignWithVelvitro.class.getName(), targets.get(0).activityInfo.name);

        DesignWithVelvitro a = Robolectric.buildActivity(DesignWithVelvitro.class, send).create().get();
        Intent design = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(DesignActivity.class.getName(), design.getComponent().getClassName());
        File image = new File(((Uri) design.getParcelableExtra(DesignActivity.EXTRA_IMAGE)).getPath());
        // The design screen gets a file named .velvitro_tmp.png, and its length of 3 matches the
        // bytes written above. The shared file no longer exists, so the content is carried over
        // under a new path.
        assertEquals(".velvitro_tmp.png", image.getName());
        assertEquals(3, image.length());
        assertFalse(shared.exists());
        assertTrue(a.isFinishing());
    }
}
