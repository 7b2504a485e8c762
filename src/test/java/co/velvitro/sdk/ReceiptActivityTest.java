/*
 * Builds ReceiptActivity directly from newIntent with a fixed order, then checks the summary rows
 * and the dialogs that follow. A success dialog is shown on start. Its positive button opens a
 * list of next steps, and the third step's label names the app given as extra_app_name. Choosing
 * that step starts DesignActivity with the finish flag.
 */
package co.velvitro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import co.velvitro.sdk.model.Coupon;
import co.velvitro.shared.model.Shipping;
import co.velvitro.shared.util.ClothManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The receipt shows the order and offers the next steps. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptActivityTest {

    @Test
    public void showsSummaryThenNextStepsBackToTheApp() {
        ClothManager cm = ClothManager.getInstance();
        cm.selectCategory(cm.categories.get(0));
        // Index 3 of the size list is XL.
        cm.selectedSize = cm.sizes.get(3); // XL
        // The Shipping passed in carries 8, and the amount passed is 23.
        Intent intent = ReceiptActivity.newIntent(RuntimeEnvironment.getApplication(), cm.selectedCategory, "VV000042",
                "Ann Lee\n1 Main St", new Shipping(1, "Standard", "Airmail", 8f), new Coupon(0f, 0f, 1), 23f, "USD",
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "ArtFlow");
        intent.putExtra("extra_app_name", "ArtFlow");
        ReceiptActivity a = Robolectric.buildActivity(ReceiptActivity.class, intent).setup().get();

        assertEquals("VV000042", ((TextView) a.findViewById(a.idOf("order_id"))).getText().toString());
        assertEquals("$23.00", ((TextView) a.findViewById(a.idOf("price"))).getText().toString());
        // The total equals the $23 price, so the 8 from Shipping is not added with this coupon.
        // The shipping discount row shows, and the rate row is hidden.
        assertEquals("$23.00 USD", ((TextView) a.findViewById(a.idOf("total"))).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(a.idOf("shipping_discount_row")).getVisibility());
        assertEquals(View.GONE, a.findViewById(a.idOf("discount_rate")).getVisibility());

        AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the success dialog makes the next-steps list the newest dialog.
        success.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Back to ArtFlow", shadowOf(next).getItems()[2].toString());
        // The third item starts DesignActivity with EXTRA_FINISH set to true.
        shadowOf(next).clickOnItem(2);
        Intent design = shadowOf(a).getNextStartedActivity();
        assertEquals(DesignActivity.class.getName(), design.getComponent().getClassName());
        assertTrue(design.getBooleanExtra("co.velvitro.sdk.EXTRA_FINISH", false));
    }
}
