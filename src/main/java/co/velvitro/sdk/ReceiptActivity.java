/*
 * Shows the receipt for a placed order and offers the next step. newIntent packs the order details
 * into extras, and onCreate reads them back together with the size and cloth held in ClothManager.
 * onCreate fills the receipt rows, formatted in the order's currency, and shows the coupon rows
 * only when they apply. It then shows a payment-success dialog and builds and sends a transaction
 * record. The thank-you button's listener leads to showNextStepDialog, whose three items call
 * orderMore, backToDesign or backToApp. Each of those forwards this activity's extras to the next
 * screen.
 */
package co.velvitro.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import co.velvitro.sdk.b.a.a.ah;
import co.velvitro.sdk.b.a.a.ai;
import co.velvitro.sdk.b.a.a.aj;
import co.velvitro.sdk.b.a.a.ap;
import co.velvitro.sdk.b.a.a.az;
import co.velvitro.sdk.model.ClothImages;
import co.velvitro.sdk.model.Coupon;
import co.velvitro.shared.util.ClothManager;
import co.velvitro.shared.util.FontManager;
import co.velvitro.shared.model.ClothCategory;
import co.velvitro.shared.model.Shipping;
import co.velvitro.shared.model.SizeOption;
import co.velvitro.shared.view.TeeThumbnailView;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class ReceiptActivity extends BaseActivity {

    // Lets the user choose what to do after the order has been placed.
    static void showNextStepDialog(ReceiptActivity activity) {
        // The item order here sets each item's index, which NextStepClickListener receives, so
        // inserting or reordering items changes which action a tap runs. Strings are looked up by
        // name in the host package at runtime. A missing name gives id 0, and getString then
        // throws Resources.NotFoundException. The third string is a format string filled with the
        // extra_app_name value.
        final String[] items = {activity.getResources()
                .getString(activity.getResources()
                .getIdentifier("co_velvitro_order_more", "string", activity.getPackageName())),
                activity.getResources()
                .getString(activity.getResources()
                .getIdentifier("co_velvitro_back_to_design", "string", activity.getPackageName())),
                activity.getResources()
                .getString(activity.getResources()
                .getIdentifier("co_velvitro_back_to_app", "string", activity.getPackageName()),
                activity.getIntent().getStringExtra("extra_app_name"))};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources()
                .getString(activity.getResources()
                .getIdentifier("co_velvitro_ship_to", "string", activity.getPackageName())));
        builder.setItems(items, new NextStepClickListener(activity));
        builder.create().show();
    }

    static void orderMore(ReceiptActivity activity) {
        final Intent intent = new Intent(activity, OrderActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an OrderActivity already in the back stack has the
        // screens above it finished, this one included. The existing instance then gets the intent
        // through onNewIntent instead of being recreated.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Copies every extra this receipt was started with, so the target screen gets the same
        // order data back.
        intent.putExtras(activity.getIntent());
        activity.startActivity(intent);
    }

    static void backToDesign(ReceiptActivity activity) {
        final Intent intent = new Intent(activity, DesignActivity.class);
        // Same flags as orderMore, so an existing DesignActivity instance is reused and the
        // screens above it are popped.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(activity.getIntent());
        activity.startActivity(intent);
    }

    // Returns to the design screen and asks it to finish, going back to the host app.
    static void backToApp(ReceiptActivity activity) {
        final Intent intent = new Intent(activity, DesignActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(activity.getIntent());
        intent.putExtra("co.velvitro.sdk.EXTRA_FINISH", true);
        activity.startActivity(intent);
    }

    /**
     * The reader in onCreate takes category, shipping and coupon as Parcelables and totalPrice
     * through getFloat, so those keys and types must match it. A null coupon is allowed and hides
     * every discount row.
     */
    public static Intent newIntent(Context context, ClothCategory clothCategory, String orderId, String address,
                                   Shipping shipping, Coupon coupon, float totalPrice, String currency,
                                   Bitmap bitmap, String appName) {
        final Intent intent = new Intent(context, ReceiptActivity.class);
        intent.putExtra("category", clothCategory);
        intent.putExtra("orderId", orderId);
        intent.putExtra("address", address);
        intent.putExtra("shipping", shipping);
        intent.putExtra("coupon", coupon);
        intent.putExtra("totalPrice", totalPrice);
        intent.putExtra("currency", currency);
        // The design bitmap travels inside the intent as a Parcelable and is read back as the
        // thumbnail image.
        intent.putExtra("canvas", bitmap);
        intent.putExtra("app_name", appName);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are resolved by resource name, so the host package must contain
        // resources with exactly these names.
        setContentView(getResources().getIdentifier("co_velvitro_sdk_receipt", "layout", getPackageName()));

        final Typeface typeface = FontManager.getInstance(this).getTypeface();

        final ClothManager clothManager = ClothManager.getInstance();
        final Bundle bundle = getIntent().getExtras();

        // Category and shipping are dereferenced below without null checks, so every caller must
        // supply both.
        final ClothCategory clothCategory = bundle.getParcelable("category");
        final String orderId = bundle.getString("orderId");
        final String address = bundle.getString("address");
        final Shipping shipping = bundle.getParcelable("shipping");
        final Coupon coupon = bundle.getParcelable("coupon");

        // Starts from the device locale's currency format. USD gets the US locale so it shows "$"
        // with US grouping. Any other non-null code keeps the device locale but swaps in that
        // currency, and an unknown code makes Currency.getInstance throw IllegalArgumentException.
        // A null code keeps the locale's own currency.
        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
        final String currency = bundle.getString("currency");
        if ("USD".equals(currency)) {
            currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);
        } else if (currency != null) {
            currencyFormat.setCurrency(Currency.getInstance(currency));
        }

        final TextView style = (TextView) findViewById(idOf("style"));
        style.setText(clothCategory.getName());
        style.setTypeface(typeface);

        final TextView size = (TextView) findViewById(idOf("size"));

        ((TextView) findViewById(idOf("style_label"))).setTypeface(typeface);
        ((TextView) findViewById(idOf("size_label"))).setTypeface(typeface);
        ((TextView) findViewById(idOf("order_id_label"))).setTypeface(typeface);
        ((TextView) findViewById(idOf("delivery_info_label"))).setTypeface(typeface);
        ((TextView) findViewById(idOf("discount_rate_header"))).setTypeface(typeface);
        ((TextView) findViewById(idOf("discount_amount_header"))).setTypeface(typeface);
        ((TextView) findViewById(idOf("thank_you"))).setTypeface(typeface);
        ((TextView) findViewById(idOf("ship_to_label"))).setTypeface(typeface);
        ((TextView) findViewById(idOf("shipping_discount_header"))).setTypeface(typeface);

        // Precondition: the size must already be selected in the shared ClothManager before this
        // screen opens; a null value fails at the next line.
        final SizeOption sizeOption = clothManager.selectedSize;

        size.setText(sizeOption.name);
        size.setTypeface(typeface);

        final TextView price = (TextView) findViewById(idOf("price"));
        // The unit price is looked up through the size's price key, then picked for the order
        // currency, so it matches the currency used for the total.
        final float unitPrice = clothManager.getPrices(sizeOption.priceKey).forCurrency(currency);
        price.setText(currencyFormat.format(unitPrice));
        price.setTypeface(typeface);

        final TextView productName = (TextView) findViewById(idOf("product_name"));
        productName.setText(clothCategory.getName());

        final TextView shippingType = (TextView) findViewById(idOf("shipping_type"));
        shippingType.setText(shipping.getName());
        shippingType.setTypeface(typeface);

        final TextView shippingCost = (TextView) findViewById(idOf("shipping_cost"));
        shippingCost.setText(currencyFormat.format(shipping.getCost()));
        shippingCost.setTypeface(typeface);

        final TextView description = (TextView) findViewById(idOf("description"));
        description.setText(shipping.getDescription());
        description.setTypeface(typeface);

        final TextView total = (TextView) findViewById(idOf("total"));
        // The amount is followed by the raw code, so 25.5 in USD reads "$25.50 USD".
        total.setText(String.format("%s %s", currencyFormat.format(bundle.getFloat("totalPrice")), currency));
        total.setTypeface(typeface);

        final TextView orderIdView = (TextView) findViewById(idOf("order_id"));
        orderIdView.setText(orderId);
        orderIdView.setTypeface(typeface);

        final TextView addressView = (TextView) findViewById(idOf("address"));
        addressView.setText(address);
        addressView.setTypeface(typeface);

        final View discountRateRow = findViewById(idOf("discount_rate"));
        final View discountAmountRow = findViewById(idOf("discount_amount"));
        final TextView discountRateText = (TextView) findViewById(idOf("discount_rate_text"));
        discountRateText.setTypeface(typeface);
        final TextView discountAmountText = (TextView) findViewById(idOf("discount_amount_text"));
        discountAmountText.setTypeface(typeface);
        final View shippingDiscountRow = findViewById(idOf("shipping_discount_row"));
        final TextView shippingDiscountText = (TextView) findViewById(idOf("shipping_discount"));
        shippingDiscountText.setTypeface(typeface);
        // Without a coupon, every discount row is hidden. With one, each row is decided on its
        // own, so a coupon can show rate, amount and shipping lines together.
        if (coupon == null) {
            discountRateRow.setVisibility(View.GONE);
            discountRateText.setVisibility(View.GONE);
            discountAmountRow.setVisibility(View.GONE);
            discountAmountText.setVisibility(View.GONE);
            shippingDiscountRow.setVisibility(View.GONE);
        } else {
            if (coupon.getDiscountRate() > 0) {
                discountRateRow.setVisibility(View.VISIBLE);
                discountRateText.setVisibility(View.VISIBLE);
                // The doubled percent sign prints a literal "%", so an int rate of 15 reads "15
                // %off".
                discountRateText.setText(String.format("%s %%off", coupon.getDiscountRate()));
            } else {
                discountRateRow.setVisibility(View.GONE);
                discountRateText.setVisibility(View.GONE);
            }
            if (coupon.getDiscountAmount() > 0) {
                discountAmountRow.setVisibility(View.VISIBLE);
                discountAmountText.setVisibility(View.VISIBLE);
                // The parentheses show the amount as a deduction, e.g. "($5.00)".
                discountAmountText.setText("(" + currencyFormat.format(coupon.getDiscountAmount()) + ")");
            } else {
                discountAmountRow.setVisibility(View.GONE);
                discountAmountText.setVisibility(View.GONE);
            }
            // The coupon waives the shipping cost when it applies to the chosen shipping.
            if (coupon.getShippingId() == shipping.getId()) {
                shippingDiscountRow.setVisibility(View.VISIBLE);
                // The waived amount shown equals the full cost of the chosen shipping.
                shippingDiscountText.setText("(" + currencyFormat.format(shipping.getCost()) + ")");
            } else {
                shippingDiscountRow.setVisibility(View.GONE);
            }
        }

        final TeeThumbnailView thumbnailView = (TeeThumbnailView) findViewById(idOf("tee_thumbnail"));
        ClothImages cloth = (ClothImages) clothManager.getCloth();
        // setCloth is called only when both layer bitmaps exist. Otherwise the thumbnail shows
        // just the design image set below.
        if (cloth.overlayBitmap != null && cloth.baseBitmap != null) {
            prepareThumbnail();
            thumbnailView.setCloth(cloth);
        }
        // The design image is set in every case, and it is null when no canvas extra was passed.
        thumbnailView.setImage((Bitmap) bundle.getParcelable("canvas"));

        final Button thankYouButton = (Button) findViewById(idOf("thank_you"));
        thankYouButton.setOnClickListener(new ThankYouClickListener(this));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String thankYouString = getResources()
                .getString(getResources().getIdentifier("co_velvitro_thank_you", "string", getPackageName()));
        final String paymentSuccessString = getResources()
                .getString(getResources().getIdentifier("co_velvitro_payment_success", "string", getPackageName()));
        final String okString = getResources()
                .getString(getResources().getIdentifier("co_velvitro_ok", "string", getPackageName()));
        // Shown from onCreate, so the success dialog appears again whenever the activity is
        // recreated, for example after rotation.
        builder.setTitle(thankYouString).setMessage(paymentSuccessString).setPositiveButton(okString, new SuccessDialogListener(this)).show();

        // Report the transaction to analytics.
        final String appName = getIntent().getStringExtra("extra_affiliate");
        // The revenue is the float total widened to double, and tax is fixed at zero. The shipping
        // amount is the full shipping cost even when a coupon waives it. Like the dialog, this
        // record is sent on every onCreate.
        final double unitShippingPrice = shipping.getCost();
        final az tracker = aj.a(this).a("UA-00000000-0");
        final Double revenue = (double) bundle.getFloat("totalPrice");
        final Double tax = 0.0D;
        final Double shippingAmount = unitShippingPrice;
        ah.a().a(ai.CONSTRUCT_TRANSACTION);
        final ap transaction = new ap();
        transaction.a("&t", "transaction");
        transaction.a("&ti", orderId);
        // The "&ta" field gets the extra_affiliate value, not the app_name extra that newIntent
        // stores.
        transaction.a("&ta", appName);
        transaction.a("&tr", revenue == null ? null : Double.toString(revenue.doubleValue()));
        transaction.a("&tt", tax == null ? null : Double.toString(tax.doubleValue()));
        transaction.a("&ts", shippingAmount == null ? null : Double.toString(shippingAmount.doubleValue()));
        transaction.a("&cu", currency);
        tracker.a(transaction.a());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible, so returning to it counts another screen
        // view, unlike the once-per-creation transaction.
        trackScreen("/orderSummary");
    }
}
