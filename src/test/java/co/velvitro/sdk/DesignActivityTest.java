package co.velvitro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import co.velvitro.shared.util.ClothManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The design screen puts the image on the chosen cloth and orders it. */
@RunWith(RobolectricTestRunner.class)
public class DesignActivityTest {

    @Test
    public void placesImageOnChosenColourAndOpensOrder() throws Exception {
        ClothManager cm = ClothManager.getInstance();
        cm.selectCategory(cm.categories.get(0));
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "art.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = DesignActivity.createIntent(host, "artflow", "ArtFlow", Uri.fromFile(image), null, null, null, null);
        DesignActivity a = Robolectric.buildActivity(DesignActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, "black", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount()); // the cloth's images loaded
        a.findViewById(android.R.id.button1).performClick();

        Intent order = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(2, order.getIntExtra("colorId", 0));
        assertEquals(1, order.getIntExtra("clothId", 0));
        assertNotNull(order.getParcelableExtra("canvas"));
        assertTrue(new File(order.getStringExtra("canvasPath")).isFile());
        assertEquals("artflow", order.getStringExtra("extra_affiliate"));
    }
}
