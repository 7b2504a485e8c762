/*
 * Exercises the design screen and its cloth view. The first test selects the first cloth category
 * and writes an 8×8 PNG to the cache. It opens DesignActivity with that image, taps the swatch
 * described as "black" and then button1, and checks the order intent that follows. The second test
 * draws a TeeDesignView with native graphics and reads pixels to see where the cloth lands.
 */
package co.velvitro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import co.velvitro.sdk.model.ClothImages;
import co.velvitro.sdk.view.TeeDesignView;
import co.velvitro.shared.util.ClothManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The design screen puts the image on the chosen cloth and orders it. */
@RunWith(RobolectricTestRunner.class)
public class DesignActivityTest {

    @Test
    public void placesImageOnChosenColourAndOpensOrder() throws Exception {
        ClothManager cm = ClothManager.getInstance();
        // The category is chosen through the ClothManager instance, not the intent, so it is set
        // before the activity is built.
        cm.selectCategory(cm.categories.get(0));
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "art.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The affiliate passed here must come back on the order intent as extra_affiliate; the
        // four trailing arguments are null.
        Intent intent = DesignActivity.createIntent(host, "artflow", "ArtFlow", Uri.fromFile(image), null, null, null, null);
        DesignActivity a = Robolectric.buildActivity(DesignActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<>();
        // Swatches are found by content description, so the lookup does not depend on view ids.
        a.getWindow().getDecorView().findViewsWithText(found, "black", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount()); // the cloth's images loaded
        a.findViewById(android.R.id.button1).performClick();

        // button1 starts OrderActivity for a result. Its intent carries colour id 2 and cloth id
        // 1, the parcelled canvas, a path to a file that exists, and the affiliate.
        Intent order = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(2, order.getIntExtra("colorId", 0));
        assertEquals(1, order.getIntExtra("clothId", 0));
        assertNotNull(order.getParcelableExtra("canvas"));
        assertTrue(new File(order.getStringExtra("canvasPath")).isFile());
        assertEquals("artflow", order.getStringExtra("extra_affiliate"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void clothIsCentredInATallerView() {
        // Both images are 10×10 and the print area is the whole unit square. Only the red base
        // paints anything, because the overlay stays transparent.
        ClothImages cloth = new ClothImages(1, 1, null, null, new RectF(0, 0, 1, 1));
        cloth.baseBitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        cloth.baseBitmap.eraseColor(Color.RED);
        cloth.overlayBitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        TeeDesignView view = new TeeDesignView(RuntimeEnvironment.getApplication());
        view.setCloth(cloth);
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 200);
        Bitmap shown = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        // The pixels fit the square scaled to the 100-wide view and centred in its 200 height.
        // That puts red from about row 50 to 150, so rows 40 and 160 are empty and rows 60 and 140
        // are red.
        assertEquals(0, shown.getPixel(50, 40));
        assertEquals(Color.RED, shown.getPixel(50, 60));
        assertEquals(Color.RED, shown.getPixel(50, 140));
        assertEquals(0, shown.getPixel(50, 160));
    }
}
