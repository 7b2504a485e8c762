/*
 * Walks the checkout screen: price quote, the size, shipping, country and style pickers, coupon,
 * FAQ menu, delivery form and payment. setUp selects the first category and size and writes a
 * one-byte canvas file. It then starts OrderActivity with an intent whose caller extras carry the
 * affiliate and app name. Views are found by resource name through idOf. Each click or dialog pick
 * is followed by idling the main looper, so the new quote is shown before asserting.
 * PaymentActivity's accepting switch is static, so tearDown clears it after every test.
 */
package co.velvitro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import co.velvitro.sdk.model.OrderInfo;
import co.velvitro.shared.model.CountryCodes;
import co.velvitro.shared.util.ClothManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The checkout: quote, pickers, coupon, FAQ, delivery form, order and payment. */
@RunWith(RobolectricTestRunner.class)
public class OrderActivityTest {
    private OrderActivity a;

    @Before
    public void setUp() throws Exception {
        ClothManager cm = ClothManager.getInstance();
        cm.selectCategory(cm.categories.get(0));
        // The first size is the default; the size row has four entries, and index 3 is XL.
        cm.selectedSize = cm.sizes.get(0);
        File canvas = new File(RuntimeEnvironment.getApplication().getCacheDir(), "canvas.png");
        try (FileOutputStream out = new FileOutputStream(canvas)) {
            // A one-byte file is enough to give the intent a path to an existing canvas file.
            out.write(1);
        }
        Intent caller = new Intent().putExtra("extra_affiliate", "artflow").putExtra("extra_app_name", "ArtFlow");
        Intent intent = OrderActivity.createIntent(RuntimeEnvironment.getApplication(), caller, cm.getCloth(),
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "T-shirt", 1, canvas.getPath(), null);
        a = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Turning acceptance off again keeps a payment accepted in one test from carrying into the
        // next, because the switch is static.
        PaymentActivity.setAccepting(false);
    }

    /**
     * Resolves a view by its resource name through the activity's idOf.
     */
    private TextView text(String name) {
        return a.findViewById(a.idOf(name));
    }

    private void click(String name) {
        text(name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Picks a row in the latest alert dialog, the one the previous click opened.
     */
    private void pick(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void quoteShowsPriceShippingAndTotalWithoutCouponRows() {
        // Default quote: a $20 price plus $8 standard shipping gives $28. With no coupon, the
        // discount row stays hidden.
        assertEquals("$20.00", text("price").getText().toString());
        assertEquals("Standard", text("shipping_type").getText().toString());
        assertEquals("$28.00 USD", text("total").getText().toString());
        assertEquals(View.GONE, a.findViewById(a.idOf("discount_rate_row")).getVisibility());
        assertEquals(4, ((LinearLayout) a.findViewById(a.idOf("sizes"))).getChildCount());
    }

    @Test
    public void sizeShippingCountryAndStyleChangeTheQuote() {
        ((LinearLayout) a.findViewById(a.idOf("sizes"))).getChildAt(3).performClick(); // XL
        // XL raises the total by $3 to $31, and Express then adds $12 more, reaching $43.
        assertEquals("$31.00 USD", text("total").getText().toString());
        click("shipping_type");
        pick(1); // Express
        assertEquals("$43.00 USD", text("total").getText().toString());
        click("ship_to");
        // The country row is located by the position of "HK" in CountryCodes.countries' values, so
        // it follows that map's iteration order. Choosing it switches shipping to a local courier.
        pick(new ArrayList<>(CountryCodes.countries.values()).indexOf("HK"));
        assertTrue(text("country").getText().toString().startsWith("(HK) Hong Kong"));
        assertEquals("Local courier", text("shipping_type").getText().toString());
        click("style");
        pick(1); // Hoodie
        assertEquals("Hoodie", text("style").getText().toString());
        // With local courier shipping, Hoodie brings the total to $41.
        assertEquals("$41.00 USD", text("total").getText().toString());
    }

    @Test
    public void couponRequotesAndCancels() {
        text("coupon_code").setText("nope");
        // An unknown code only shows a toast; the quote is unchanged.
        click("coupon_code_apply");
        assertEquals("Invalid coupon code", ShadowToast.getTextOfLatestToast());
        text("coupon_code").setText("SAVE10");
        click("coupon_code_apply");
        assertEquals("10.0% off", text("discount_rate").getText().toString());
        // 10% off the $20 price is $18, and adding $8 shipping gives $26, so the discount applies
        // to the price only. The apply button then reads Cancel.
        assertEquals("$26.00 USD", text("total").getText().toString());
        assertEquals("Cancel", text("coupon_code_apply").getText().toString());
        // Cancelling restores the $28 total and re-enables the code field.
        click("coupon_code_apply");
        assertEquals("$28.00 USD", text("total").getText().toString());
        assertTrue(text("coupon_code").isEnabled());
    }

    @Test
    public void faqMenuOpensTheFaqPage() {
        // The FAQ menu opens a dialog. Its first row starts WebViewActivity with the FAQ flag, and
        // that page is titled FAQ.
        shadowOf(a).clickMenuItem(a.idOf("faq"));
        shadowOf(Looper.getMainLooper()).idle();
        pick(0);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getBooleanExtra("co.velvitro.sdk.EXTRA_FAQ", false));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        assertEquals("FAQ", page.getActionBar().getTitle());
    }

    @Test
    public void nextShowsFormThenOrdersAndPaymentOpensTheReceipt() {
        // The first next only reveals the delivery form. The second, with every field empty, stops
        // at the name check.
        click("next");
        assertEquals(View.VISIBLE, a.findViewById(a.idOf("delivery_info")).getVisibility());
        click("next");
        assertEquals("Please enter name", ShadowToast.getTextOfLatestToast());
        text("name").setText("Ann Lee");
        text("email").setText("ann@example.com");
        text("phone_zip_code").setText("1");
        text("phone").setText("5550100");
        text("address1").setText("1 Main St");
        text("city").setText("Springfield");
        // With the form filled, next saves the name into the default preferences and starts
        // PaymentActivity for a result.
        click("next");
        assertEquals("Ann Lee", PreferenceManager.getDefaultSharedPreferences(a).getString("pref_name", null));

        Intent pay = shadowOf(a).getNextStartedActivityForResult().intent;
        // The amount sent to payment is the $28 quote total.
        assertEquals(28f, pay.getFloatExtra("amount", 0), 0.001);
        PaymentActivity declined = Robolectric.buildActivity(PaymentActivity.class, pay).setup().get();
        // Acceptance is off by default, so button1 declines, and feeding that result back shows
        // "Payment cancelled".
        declined.findViewById(android.R.id.button1).performClick();
        shadowOf(a).receiveResult(pay, shadowOf(declined).getResultCode(), shadowOf(declined).getResultIntent());
        assertEquals("Payment cancelled", ShadowToast.getTextOfLatestToast());

        // With acceptance on, the paid result opens ReceiptActivity. Its order id starts with "VV"
        // and matches the first OrderInfo in the results list.
        PaymentActivity.setAccepting(true);
        PaymentActivity paid = Robolectric.buildActivity(PaymentActivity.class, pay).setup().get();
        paid.findViewById(android.R.id.button1).performClick();
        shadowOf(a).receiveResult(pay, shadowOf(paid).getResultCode(), shadowOf(paid).getResultIntent());
        Intent receipt = shadowOf(a).getNextStartedActivity();
        assertEquals(ReceiptActivity.class.getName(), receipt.getComponent().getClassName());
        String orderId = receipt.getStringExtra("orderId");
        assertTrue(orderId.startsWith("VV"));
        ArrayList<OrderInfo> orders = receipt.getParcelableArrayListExtra("co.velvitro.sdk.RESULT_ORDERS");
        assertEquals(orderId, orders.get(0).orderId);
    }
}
