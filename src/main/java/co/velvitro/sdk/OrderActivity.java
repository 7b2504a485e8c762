/*
 * Runs the checkout screen for one printed garment. onCreate restores the buyer's saved contact
 * and address fields, starts a CanvasSaveTask and a PriceQuoteTask with this activity as listener,
 * and shows progress until the quote lands in onOrderLoaded. Quote results (currency, shipping
 * methods, chosen shipping, coupon) live in checkoutState, while the chosen cloth, category and
 * size live in the shared ClothManager singleton; refreshOrderView redraws prices, discount rows
 * and size buttons from both. The first "next" tap reveals the delivery form and the second
 * validates it. It then submits at once if a payment token is already stored, or sets orderPending
 * so onTokenReceived submits when the token arrives. onPaymentRequested launches PaymentActivity,
 * and a successful result opens ReceiptActivity and broadcasts the new order.
 */
package co.velvitro.sdk;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.velvitro.sdk.fragment.HelpDialogFragment;
import co.velvitro.sdk.fragment.HelpListener;
import co.velvitro.sdk.fragment.PaymentFragment;
import co.velvitro.sdk.image.ImageLoadListener;
import co.velvitro.sdk.image.ImageLoader;
import co.velvitro.sdk.model.ClothImages;
import co.velvitro.sdk.model.Coupon;
import co.velvitro.sdk.model.OrderInfo;
import co.velvitro.sdk.state.OrderState;
import co.velvitro.sdk.task.CanvasSaveTask;
import co.velvitro.sdk.task.OrderCallback;
import co.velvitro.sdk.task.OrderData;
import co.velvitro.sdk.task.OrderLoadListener;
import co.velvitro.sdk.task.PaymentRequest;
import co.velvitro.sdk.task.PlaceOrderTask;
import co.velvitro.sdk.task.PriceQuoteTask;
import co.velvitro.sdk.task.TokenListener;
import co.velvitro.sdk.task.TokenResult;
import co.velvitro.shared.model.CartItem;
import co.velvitro.shared.model.ClothCategory;
import co.velvitro.shared.model.CountryCodes;
import co.velvitro.shared.model.Shipping;
import co.velvitro.shared.model.SizeOption;
import co.velvitro.shared.util.ClothManager;
import co.velvitro.shared.util.FontManager;
import co.velvitro.shared.util.LocaleUtils;
import co.velvitro.shared.view.TeeThumbnailView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The activity implements every listener itself, so the async tasks, dialogs, key events and all
 * clickable views call back into this one object and share its fields.
 */
public class OrderActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener, ImageLoadListener, OrderCallback, OrderLoadListener, TokenListener, HelpListener {

    /**
     * Shared singleton, so a size chosen here through selectedSize changes the same instance that
     * refreshOrderView, submitOrder and the receipt step read.
     */
    ClothManager clothManager;
    private TeeThumbnailView thumbnailView;
    private TextView nameText;
    private TextView emailText;
    TextView countryText;
    private TextView styleText;
    private LinearLayout sizesLayout;

    private TextView productText;
    private TextView priceText;
    private TextView totalText;

    private TextView shippingTypeText;
    private TextView shippingCostText;
    private TextView shippingDescriptionText;

    private View discountRateRow;
    private TextView discountRateText;

    private View discountAmountRow;
    private TextView discountAmountText;

    private View shippingDiscountRow;
    private TextView shippingDiscountText;

    /**
     * checkoutState.shipping survives later quotes because onOrderLoaded only defaults it when it
     * is still null; coupon and shippings are replaced by each quote.
     */
    OrderState checkoutState;
    private String sizeChartUrl;
    TextView shipToText;
    EditText couponCodeInput;
    private Button couponApplyButton;

    /**
     * Derived from the device locale in onCreate and sent with every quote. The currency actually
     * shown and charged is checkoutState.currency, as returned by the quote.
     */
    String currencyCode;
    private View deliveryInfoView;

    private TextView phoneZipCodeText;
    private TextView phoneText;
    private TextView address1Text;
    private TextView address2Text;
    private TextView cityText;
    private TextView zipCodeText;

    /**
     * Stays null until onTokenReceived stores the token; submitOrder passes it to PlaceOrderTask,
     * so an order is only sent once it is set.
     */
    private String paymentId = null;
    /**
     * Set when the user confirms the delivery form before the token has arrived, so that
     * onTokenReceived knows to submit the order itself.
     */
    private boolean orderPending;
    /**
     * Starts from the device locale, falls back to HK when no name matches, and is then overridden
     * by saved preferences; it is package-visible rather than private.
     */
    String countryCode;
    String countryName;
    /**
     * Kept from the launching intent so the receipt screen can show the same design after payment.
     */
    private Bitmap canvasBitmap;

    /**
     * Copies every extra of the caller's intent first, then adds the cart and canvas keys, so
     * these keys override same-named ones from the caller. onCreate reads them back under the same
     * key names.
     */
    public static Intent createIntent(Context context, Intent intent, CartItem cartItem, Bitmap canvas, String style, int styleId, String canvasPath, String originalImagePath) {
        Intent orderIntent = new Intent(context, OrderActivity.class);
        orderIntent.putExtras(intent);
        orderIntent.putExtra("clothId", cartItem.getClothId());
        orderIntent.putExtra("colorId", cartItem.getColorId());
        orderIntent.putExtra("canvas", canvas);
        orderIntent.putExtra("style", style);
        orderIntent.putExtra("styleId", styleId);
        orderIntent.putExtra("canvasPath", canvasPath);
        orderIntent.putExtra("originalPath", originalImagePath);

        return orderIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderPending = false;
        clothManager = ClothManager.getInstance();
        clothManager.selectCategory(clothManager.selectedCategory);

        FontManager fontManager = FontManager.getInstance(this);
        final Typeface typeface = fontManager.getTypeface();

        Locale locale = Locale.getDefault();

        // Get the 2 letter ISO country code.
        countryCode = locale.getCountry();

        // look up the country name belonging to the locale's country code
        String matchedName = null;
        // CountryCodes.countries maps display name to ISO code, so this is a reverse lookup by
        // value; the first entry whose code matches wins.
        CountryCodes.load();
        for (Map.Entry<String, String> entry : CountryCodes.countries.entrySet()) {
            if (entry.getValue().equals(countryCode)) {
                matchedName = entry.getKey();
                break;
            }
        }
        countryName = matchedName;

        // Only used when the locale's country has no entry in the table; saved preferences read
        // further down can still replace both values.
        if (countryName == null) {
            countryCode = "HK";
            countryName = "Hong Kong";
        }

        // The layout is found by name through getIdentifier, which returns 0 if no resource of
        // that name exists in the app package.
        setContentView(getResources().getIdentifier("co_velvitro_sdk_order", "layout", getPackageName()));

        checkoutState = new OrderState();
        styleText = (TextView) findViewById(idOf("style"));
        sizesLayout = (LinearLayout) findViewById(idOf("sizes"));
        productText = (TextView) findViewById(idOf("product"));
        priceText = (TextView) findViewById(idOf("price"));
        totalText = (TextView) findViewById(idOf("total"));
        shipToText = (TextView) findViewById(idOf("ship_to"));
        final TextView shipToLabel = (TextView) findViewById(idOf("ship_to_label"));
        final TextView sizeLabel = (TextView) findViewById(idOf("size_label"));
        final TextView styleLabel = (TextView) findViewById(idOf("style_label"));

        shippingTypeText = (TextView) findViewById(idOf("shipping_type"));
        shippingTypeText.setOnClickListener(this);
        shippingCostText = (TextView) findViewById(idOf("shipping_cost"));
        shippingDescriptionText = (TextView) findViewById(idOf("shipping_description"));

        discountRateRow = findViewById(idOf("discount_rate_row"));
        discountRateText = (TextView) findViewById(idOf("discount_rate"));
        final TextView discountRateHeader = (TextView) findViewById(idOf("discount_rate_header"));
        final TextView discountAmountHeader = (TextView) findViewById(idOf("discount_amount_header"));
        final TextView shippingDiscountHeader = (TextView) findViewById(idOf("shipping_discount_header"));

        discountRateHeader.setTypeface(typeface);
        discountAmountHeader.setTypeface(typeface);
        shippingDiscountHeader.setTypeface(typeface);

        discountAmountRow = findViewById(idOf("discount_amount_row"));
        discountAmountText = (TextView) findViewById(idOf("discount_amount"));

        shippingDiscountRow = findViewById(idOf("shipping_discount_row"));
        shippingDiscountText = (TextView) findViewById(idOf("shipping_discount"));
        shippingDiscountText.setTypeface(typeface);

        nameText = (TextView) findViewById(idOf("name"));
        emailText = (TextView) findViewById(idOf("email"));
        phoneZipCodeText = (TextView) findViewById(idOf("phone_zip_code"));
        phoneText = (TextView) findViewById(idOf("phone"));
        address1Text = (TextView) findViewById(idOf("address1"));
        address2Text = (TextView) findViewById(idOf("address2"));
        cityText = (TextView) findViewById(idOf("city"));
        countryText = (TextView) findViewById(idOf("country"));
        zipCodeText = (TextView) findViewById(idOf("zip_code"));
        thumbnailView = (TeeThumbnailView) findViewById(idOf("tee_thumbnail"));

        // Intent values prefill name and email first, but loadPreference runs afterwards, so any
        // saved value replaces them.
        final String initialName = getIntent().getStringExtra("extra_name");
        if (initialName != null) {
            nameText.setText(initialName);
        }

        final String initialEmail = getIntent().getStringExtra("extra_email");
        if (initialEmail != null) {
            emailText.setText(initialEmail);
        }

        // load last used checkout info from the preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        loadPreference(preferences, nameText, "pref_name");
        loadPreference(preferences, emailText, "pref_email");
        loadPreference(preferences, phoneZipCodeText, "pref_phone_country_code");
        loadPreference(preferences, phoneText, "pref_phone");
        loadPreference(preferences, address1Text, "pref_address1");
        loadPreference(preferences, address2Text, "pref_address2");
        loadPreference(preferences, cityText, "pref_city");
        loadPreference(preferences, zipCodeText, "pref_zip_code");

        // Code and name are restored independently of each other; the pair written by submitOrder
        // always has both set together.
        final String countryCodePref = preferences.getString("pref_country_code", null);
        if (countryCodePref != null) {
            countryCode = countryCodePref;
        }

        final String countryNamePref = preferences.getString("pref_country_name", null);
        if (countryNamePref != null) {
            countryName = countryNamePref;
        }

        deliveryInfoView = findViewById(idOf("delivery_info"));

        Button nextButton = ((Button) findViewById(idOf("next")));
        nextButton.setTypeface(typeface);
        nextButton.setOnClickListener(this);
        findViewById(idOf("size_button")).setOnClickListener(this);

        // Enter on the coupon field goes through onKey, which applies the coupon exactly like the
        // apply button.
        couponCodeInput = ((EditText) findViewById(idOf("coupon_code")));
        couponCodeInput.setOnKeyListener(this);

        couponApplyButton = (Button) findViewById(idOf("coupon_code_apply"));
        couponApplyButton.setOnClickListener(this);


        countryText.setOnClickListener(this);
        shipToText.setOnClickListener(this);
        styleText.setOnClickListener(this);

        // The canvas arrives as a Parcelable bitmap extra set by createIntent.
        canvasBitmap = (Bitmap) getIntent().getParcelableExtra("canvas");
        thumbnailView.setImage(canvasBitmap);

        couponCodeInput.setTypeface(typeface);
        sizeLabel.setTypeface(typeface);
        styleLabel.setTypeface(typeface);
        shipToLabel.setTypeface(typeface);

        couponApplyButton.setTypeface(typeface);
        styleText.setTypeface(typeface);
        shipToText.setTypeface(typeface);
        productText.setTypeface(typeface);
        priceText.setTypeface(typeface);
        totalText.setTypeface(typeface);
        shippingTypeText.setTypeface(typeface);
        shippingCostText.setTypeface(typeface);
        shippingDescriptionText.setTypeface(typeface);
        discountRateText.setTypeface(typeface);
        discountAmountText.setTypeface(typeface);
        nameText.setTypeface(typeface);
        emailText.setTypeface(typeface);
        phoneZipCodeText.setTypeface(typeface);
        phoneText.setTypeface(typeface);
        address1Text.setTypeface(typeface);
        address2Text.setTypeface(typeface);
        cityText.setTypeface(typeface);
        countryText.setTypeface(typeface);
        zipCodeText.setTypeface(typeface);

        // get the currency code by the country
        Currency currency = Currency.getInstance(locale);
        currencyCode = currency.getCurrencyCode();

        PaymentFragment paymentFragment = (PaymentFragment) getFragmentManager().findFragmentById(
                idOf("payment_form")
        );
        // The payment fragment is initialised before the tasks start; refreshOrderView later shows
        // or hides it depending on the total.
        paymentFragment.init();

        Bundle initBundle = getIntent().getExtras();
        String appName = initBundle.getString("extra_affiliate", "");
        String styleName = initBundle.getString("style");
        int styleId = initBundle.getInt("styleId");
        String canvasFilePath = initBundle.getString("canvasPath");
        String originalFilePath = initBundle.getString("originalPath");
        int clothId = initBundle.getInt("clothId");
        int colorId = initBundle.getInt("colorId");
        String caption = initBundle.getString("extra_caption");

        // The saved canvas and original image paths, plus the style, cloth and colour ids, go to
        // the save task, which reports back to this activity.
        CanvasSaveTask task = new CanvasSaveTask(this, appName, styleName, styleId, 0, 0, canvasFilePath, originalFilePath, colorId, clothId, caption, this);
        task.execute();

        // Progress stays visible until onOrderLoaded or showError hides it. The first quote
        // carries a null coupon code.
        orderPending = false;
        showProgress();
        new PriceQuoteTask(this, appName, currencyCode, 0, null, countryCode, this).execute();

        // Both labels use the same format; for example, code HK and name Hong Kong give "(HK) Hong
        // Kong".
        shipToText.setText(String.format("(%s) %s", countryCode, countryName));
        countryText.setText(String.format("(%s) %s", countryCode, countryName));
    }

    /**
     * Overwrites the field only when the key has a saved value, so a missing key leaves any intent
     * prefill in place.
     */
    private static void loadPreference(SharedPreferences preferences, TextView editText, String key) {
        final String value = preferences.getString(key, null);
        if (value != null) {
            editText.setText(value);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        trackScreen("/order");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(getResources().getIdentifier("co_velvitro_menu_order", "menu", getPackageName()), menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result;

        // Item ids are matched by resource name through idOf; other items go to the superclass.
        if (menuItem.getItemId() == idOf("faq")) {
            trackEvent("FAQ", "tap", "FAQ button");
            HelpDialogFragment dialog = new HelpDialogFragment();
            dialog.setListener(this);
            // The dialog reports the chosen row through onHelpOptionSelected.
            dialog.show(getFragmentManager(), "payments");
            result = true;
        }
        else {
            result = super.onOptionsItemSelected(menuItem);
        }

        return result;
    }

    /**
     * Receives every quote: the initial one, coupon apply or cancel, and the re-quote in
     * onNewIntent. Each one replaces the coupon and the shipping list.
     */
    @Override
    public final void onOrderLoaded(OrderData result) {
        hideProgress();

        checkoutState.currency = result.currency; // currency
        checkoutState.shippings = result.shippings; // shipping methods

        // The first method becomes the default only once, so a method picked earlier is kept; the
        // quoted list must be non-empty at this point.
        if (checkoutState.shipping == null) {
            checkoutState.shipping = checkoutState.shippings.get(0);
        }

        // A quote sent without a code comes back without a coupon, which is how applyCoupon's
        // cancel path clears a discount.
        checkoutState.coupon = result.coupon;
        sizeChartUrl = result.sizeChartUrl;

        refreshOrderView();
    }

    /**
     * Runs after each quote and each size tap, and restarts both image loads every time.
     */
    final void refreshOrderView() {
        ClothImages images = (ClothImages) clothManager.getCloth();
        final ClothCategory selectedCategory = clothManager.selectedCategory;
        final SizeOption selectedSize = clothManager.selectedSize;

        showProgress();
        ImageLoader loader = ImageLoader.getInstance(this);
        // Both loads finish asynchronously; onImageLoaded only hides progress and draws the
        // thumbnail once both bitmaps are present.
        loader.load(images.overlayUrl, null, this);
        loader.load(images.baseUrl, null, this);

        // show style name
        final String selectedStyle = selectedCategory.getName();
        styleText.setText(selectedStyle);

        // The size buttons are rebuilt from scratch further down, so clearing here avoids
        // duplicates.
        sizesLayout.removeAllViews();

        // show cloth name
        productText.setText(selectedStyle);

        // The default format uses the device locale's currency symbol whatever the quoted currency
        // is; only USD switches to the US format, and the total also appends the currency code.
        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();

        if ("USD".equals(checkoutState.currency)) {
            currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);
        }

        // The base price comes from the price table entry named by the size's priceKey, in the
        // quoted currency.
        float productPrice = clothManager.getPrices(selectedSize.priceKey).forCurrency(checkoutState.currency);
        float finalTotalPrice;

        priceText.setText(currencyFormat.format(productPrice));

        // Without a coupon the total is plain price plus shipping, and no floor at zero is
        // applied.
        if (checkoutState.coupon == null) {
            // no discount
            finalTotalPrice = productPrice + checkoutState.shipping.getCost();
        }
        else {
            // Percentage first, then shipping, then the fixed amount. For example, price 20 at 10%
            // gives 18; adding shipping 5 gives 23; subtracting an amount of 3 gives 20.
            finalTotalPrice = productPrice - (productPrice * checkoutState.coupon.getDiscountRate() / 100);

            float shippingCost = 0;

            // The coupon makes shipping free only when its shipping id equals the chosen method's
            // id; any other method is charged in full.
            if (checkoutState.coupon.getShippingId() != checkoutState.shipping.getId()) {
                // not using free shipping
                shippingCost = checkoutState.shipping.getCost();
            }

            finalTotalPrice = finalTotalPrice + shippingCost - checkoutState.coupon.getDiscountAmount();
            // Clamped so a fixed discount larger than the remaining total yields 0 rather than a
            // negative charge.
            finalTotalPrice = Math.max(0, finalTotalPrice);
        }

        // For example, a total of 20 in USD shows as "$20.00 USD".
        totalText.setText(String.format("%s %s", currencyFormat.format(finalTotalPrice), checkoutState.currency));

        // hide payment fragment if total price is 0 after discounts
        Fragment fragment = getFragmentManager().findFragmentById(idOf("payment_form"));

        // Only a positive total keeps the payment form visible; a fully discounted order hides it.
        if (finalTotalPrice > 0.0f) {
            getFragmentManager().beginTransaction()
                    .show(fragment)
                    .commit();
        }
        else {
            getFragmentManager().beginTransaction()
                    .hide(fragment)
                    .commit();
        }

        Shipping shipping = checkoutState.shipping;
        shippingTypeText.setText(shipping.getName());
        shippingCostText.setText(currencyFormat.format(shipping.getCost()));
        shippingDescriptionText.setText(shipping.getDescription());

        Coupon coupon = checkoutState.coupon;

        if (coupon == null) {
            discountRateRow.setVisibility(View.GONE);
            discountAmountRow.setVisibility(View.GONE);
            shippingDiscountRow.setVisibility(View.GONE);
        }
        else {
            // When the coupon covers the chosen method, the row shows that method's whole cost as
            // the discount.
            if (coupon.getShippingId() == checkoutState.shipping.getId()) {
                shippingDiscountRow.setVisibility(View.VISIBLE);
                shippingDiscountText.setText(String.format("$(%s)", checkoutState.shipping.getCost()));
            }
            else {
                shippingDiscountRow.setVisibility(View.GONE);
            }

            // The rate and amount rows each appear only for a positive value, so a coupon with
            // only free shipping shows just the shipping row.
            if (coupon.getDiscountRate() > 0) {
                discountRateRow.setVisibility(View.VISIBLE);
                discountRateText.setText(String.format("%s%% off", coupon.getDiscountRate()));
            }
            else {
                discountRateRow.setVisibility(View.GONE);
            }

            if (coupon.getDiscountAmount() > 0) {
                discountAmountRow.setVisibility(View.VISIBLE);
                discountAmountText.setText(String.format("$(%s)", coupon.getDiscountAmount()));
            }
            else {
                discountAmountRow.setVisibility(View.GONE);
            }
        }

        // With a coupon applied the field is locked and the button reads cancel. Pressing it sends
        // a quote with a null code, which returns no coupon and re-enables the field.
        final boolean havingCoupon = checkoutState.coupon != null;

        if (havingCoupon) {
            couponCodeInput.setEnabled(false);

            final String string = getResources().getString(getResources().getIdentifier("co_velvitro_cancel", "string", getPackageName()));
            couponApplyButton.setText(string);
        }
        else {
            couponCodeInput.setEnabled(true);
            // Clearing here also empties a code the quote did not accept, since such a quote comes
            // back without a coupon.
            couponCodeInput.setText("");

            final String string = getResources().getString(getResources().getIdentifier("co_velvitro_apply", "string", getPackageName()));
            couponApplyButton.setText(string);
        }

        Context context = getApplicationContext();
        FontManager fontManager = FontManager.getInstance(this);
        Typeface typeface = fontManager.getTypeface();

        // show available sizes
        for (SizeOption size : clothManager.sizes) {
            final int resource = getResources().getIdentifier("co_velvitro_list_item_size_view", "layout", getPackageName());

            LayoutInflater li = LayoutInflater.from(context);
            TextView view = (TextView) li.inflate(resource, null);

            view.setText(size.name);
            view.setTypeface(typeface);
            view.setTag(size);
            view.setOnClickListener(this);

            sizesLayout.addView(view);

            // for the selected size, use a red text color
            boolean selected = clothManager.selectedSize.id == size.id;

            if (selected) {
                view.setTextColor(Color.RED);
            }
            else {
                view.setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * The url is checked against both the overlay and the base image, and the bitmaps are stored
     * on the shared cloth object.
     */
    @Override
    public final void onImageLoaded(String url, Bitmap bitmap) {
        ClothImages images = (ClothImages) clothManager.getCloth();

        if (images.overlayUrl.equals(url)) {
            images.overlayBitmap = bitmap;
        }

        if (images.baseUrl.equals(url)) {
            images.baseBitmap = bitmap;
        }

        // update the thumbnail once we get both images
        if (images.overlayBitmap != null
                && images.baseBitmap != null) {
            hideProgress();
            thumbnailView.setCloth(images);
        }
    }

    @Override
    public final void onImageLoadFailed() {
        hideProgress();
        Toast.makeText(this, "Fail to load image", Toast.LENGTH_SHORT).show();
    }

    /**
     * Resets the flow to the summary view and re-quotes without a coupon, which clears any applied
     * discount when the quote returns; the chosen shipping is kept.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        orderPending = false;
        deliveryInfoView.setVisibility(View.GONE);

        // getIntent still returns the intent that started the activity, because setIntent is not
        // called with the new one.
        final String appName = getIntent().getStringExtra("extra_affiliate");
        new PriceQuoteTask(this, appName, currencyCode, 0, null, countryCode, this).execute();
    }

    /**
     * Names are copied in the map's iteration order, and the same array goes to
     * CountryPickListener so the tapped index maps back to a name.
     */
    private void showCountryPicker() {
        CountryCodes.load();
        String[] keys = new String[CountryCodes.countries.size()];

        int i = 0;

        for (String key : CountryCodes.countries.keySet()) {
            keys[i] = key;
            ++i;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(getResources().getIdentifier("co_velvitro_ship_to", "string", getPackageName())));
        builder.setItems(keys, new CountryPickListener(this, keys));
        builder.create().show();
    }

    /**
     * Receives the token and amount for payment and launches PaymentActivity under request code 1,
     * which onActivityResult handles.
     */
    @Override
    public final void onPaymentRequested(PaymentRequest paymentRequest) {
        final String token = paymentRequest.token;
        final float amount = paymentRequest.amount;

        hideProgress();

        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getDisplayCountry();
        String regionCode = locale.getCountry();

        // Chinese is narrowed by region; for example, language zh with country HK becomes "zh_hk",
        // and other regions keep plain "zh".
        if ("zh".equals(language)) {
            if ("HK".equals(regionCode)) {
                language = "zh_hk";
            }
            else if("TW".equals(regionCode)) {
                language = "zh_tw";
            }
        }

        String localeName = LocaleUtils.getLocale(this);
        Intent intent = PaymentActivity.createIntent(this, localeName, country, language, token, amount);
        startActivityForResult(intent, 1);
    }

    @Override
    public final void showError(String errorMessage) {
        hideProgress();
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Dispatches on the view id. Every view given this listener other than the size buttons is
     * matched above the last branch, so only size views reach it.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == idOf("style")) {
            List<ClothCategory> categories = ClothManager.getInstance().categories;
            CharSequence[] actions = new CharSequence[categories.size()];

            for (int i = 0; i < categories.size(); ++i) {
                actions[i] = categories.get(i).getName();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(getResources().getIdentifier("co_velvitro_clothing", "string", getPackageName())));
            // The listener receives the same category list the names came from, so the tapped
            // index picks the matching category.
            builder.setItems(actions, new StyleClickListener(this, categories));
            builder.create().show();
        }
        else if (view.getId() == idOf("ship_to") || view.getId() == idOf("country")) {
            showCountryPicker();
        }
        else if (view.getId() == idOf("shipping_type")) {
            showShippingPicker();
        }
        else if (view.getId() == idOf("coupon_code_apply")) {
            applyCoupon();
        }
        else if (view.getId() == idOf("next")) {
            // An out-of-stock size blocks both opening the form and confirming it.
            if (clothManager.selectedSize.outOfStock) {
                Toast.makeText(this, "This size is out of stock", Toast.LENGTH_SHORT).show();
                return;
            }

            boolean confirmed = false;

            // The first tap only reveals the form (the else branch); a later tap while it is
            // visible validates and confirms.
            if (deliveryInfoView.getVisibility() == View.VISIBLE) {

                if (deliveryInfoView.getVisibility() == View.VISIBLE) {
                    if ("".equals(nameText.getText().toString())) {
                        Toast.makeText(this, "Please enter name", Toast.LENGTH_SHORT).show();
                    }
                    else if ("".equals(emailText.getText().toString())) {
                        Toast.makeText(this, "Please enter email", Toast.LENGTH_SHORT).show();
                    }
                    else if (!Patterns.EMAIL_ADDRESS.matcher(emailText.getText().toString()).matches()) {
                        Toast.makeText(this, "Please enter valid email", Toast.LENGTH_SHORT).show();
                    }
                    else if ("".equals(phoneZipCodeText.getText().toString())) {
                        Toast.makeText(this, "Please enter phone zip code", Toast.LENGTH_SHORT).show();
                    }
                    else if ("".equals(phoneText.getText().toString())) {
                        Toast.makeText(this, "Please enter phone number", Toast.LENGTH_SHORT).show();
                    }
                    else if ("".equals(address1Text.getText().toString())) {
                        Toast.makeText(this, "Please enter address", Toast.LENGTH_SHORT).show();
                    }
                    else if ("".equals(cityText.getText().toString())) {
                        Toast.makeText(this, "Please enter city", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        confirmed = true;
                    }
                }
                else {
                    confirmed = true;
                }

                // Progress stays shown until the order callbacks arrive. Without a token the order
                // waits and onTokenReceived submits it.
                if (confirmed) {
                    trackEvent("order", "tap", "order now");
                    showProgress();

                    if (paymentId != null) {
                        submitOrder();
                    }
                    else {
                        orderPending = true; // wait for token call back
                    }
                }
            }
            else {
                // Making the form clickable lets it take taps that would otherwise reach views
                // beneath it.
                deliveryInfoView.setClickable(true);
                deliveryInfoView.setVisibility(View.VISIBLE);
                trackEvent("order", "tap", "next");
                trackScreen("/deliveryInformation");
            }
        }
        else if (view.getId() == idOf("size_button")) {
            // The chart link exists only after a quote has supplied sizeChartUrl; before that the
            // tap does nothing.
            if (sizeChartUrl != null) {
                startActivity(WebViewActivity.newIntent(this, "Size Chart", sizeChartUrl, true, false, false));
            }
        }
        else {
            // The tag set in refreshOrderView identifies the size, and the redraw updates the
            // price and highlights the new choice.
            clothManager.selectedSize = (SizeOption) view.getTag();

            refreshOrderView();
        }
    }

    /**
     * Builds the phone number as "+" + code + space + number; for example, code 1 and number
     * 5550100 give "+1 5550100".
     */
    private void submitOrder() {
        final String email = emailText.getText().toString();
        final String phoneZipCode = phoneZipCodeText.getText().toString();
        final String phoneNumber = phoneText.getText().toString();
        final String phone = String.format("+%s %s", phoneZipCode, phoneNumber);

        final String name = nameText.getText().toString();
        final String address1 = address1Text.getText().toString();
        final String address2 = address2Text.getText().toString();
        final String city = cityText.getText().toString();

        final String zipCode = zipCodeText.getText().toString();

        // save recipient information for future use
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pref_name", name);
        editor.putString("pref_email", email);
        editor.putString("pref_phone_country_code", phoneZipCode);
        editor.putString("pref_phone", phoneNumber);
        editor.putString("pref_address1", address1);
        editor.putString("pref_address2", address2);
        editor.putString("pref_city", city);
        editor.putString("pref_country_code", countryCode);
        editor.putString("pref_country_name", countryName);
        editor.putString("pref_zip_code", zipCode);
        editor.commit();

        showProgress();

        final String appName = getIntent().getStringExtra("extra_affiliate");
        // The undiscounted base price is sent; coupon handling is left to the order call, which
        // receives the code.
        float productPrice = clothManager.getPrices(clothManager.selectedSize.priceKey).forCurrency(checkoutState.currency);

        // The code field still holds an applied coupon's code, because refreshOrderView only
        // clears it when no coupon is set.
        PlaceOrderTask task = new PlaceOrderTask(this, appName, paymentId, email, phone, name, address1, address2, city, "", countryName, countryCode, zipCode, productPrice, clothManager.selectedSize.id, checkoutState.shipping.getId(), checkoutState.currency, couponCodeInput.getText().toString(), this);
        task.execute();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the delivery form and returns to the summary before leaving the
        // activity.
        if (deliveryInfoView.getVisibility() == View.VISIBLE) {
            deliveryInfoView.setVisibility(View.GONE);
            trackScreen("/order");
        }
        else {
            super.onBackPressed();
        }
    }

    private void showShippingPicker() {
        List<Shipping> shippings = checkoutState.shippings;

        // Shippings stay null until the first quote arrives, so taps before then do nothing.
        if (shippings != null) {
            CharSequence[] actions = new CharSequence[shippings.size()];

            for (int i = 0; i < shippings.size(); ++i) {
                actions[i] = shippings.get(i).getName();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(getResources().getIdentifier("co_velvitro_shipping_type", "string", getPackageName())));
            builder.setItems(actions, new ShippingClickListener(this, shippings));
            builder.create().show();
        }
    }

    @Override
    public boolean onKey(View view, int code, KeyEvent event) {
        boolean result = false;

        // Only the key-down Enter is consumed, so one press applies the coupon once; every other
        // event is left to the field.
        final boolean keyDownEvent = event.getAction() == KeyEvent.ACTION_DOWN;

        if (keyDownEvent) {
            if (code == KeyEvent.KEYCODE_ENTER) {
                applyCoupon();
                result = true;
            }
        }

        return result;
    }

    /**
     * Acts as a toggle: an enabled field sends its text as the code, while a locked field (coupon
     * applied) sends null, so the new quote removes the coupon.
     */
    private void applyCoupon() {
        String couponCode = null;

        if (couponCodeInput.isEnabled()) {
            couponCode = couponCodeInput.getText().toString();
        }

        showProgress();

        final String appName = getIntent().getStringExtra("extra_affiliate");
        new PriceQuoteTask(this, appName, currencyCode, 0, couponCode, countryCode, this).execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For request code 100, any returned extras are merged into this activity's own intent and
        // so travel on with later extras.
        if (requestCode == 100) {
            if (data != null) {
                Intent intent = getIntent();
                intent.putExtras(data);
            }
        }

        // Request code 1 is the payment screen started in onPaymentRequested.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // On success the result intent carries order_id, address and checkoutAmount; the
                // amount defaults to 0 when it is absent.
                final String orderId = data.getStringExtra("order_id");
                final String address = data.getStringExtra("address");
                final float price = data.getFloatExtra("checkoutAmount", 0);
                final ClothCategory category = clothManager.selectedCategory;
                final Shipping shipping = checkoutState.shipping;
                final Coupon coupon = checkoutState.coupon;
                final Intent newIntent = ReceiptActivity.newIntent(this, category, orderId, address, shipping, coupon, price, checkoutState.currency, canvasBitmap, getIntent().getStringExtra("extra_app_name"));

                // The order list extra on this activity's intent grows by one entry per successful
                // payment, starting from an empty list.
                ArrayList<OrderInfo> orders = getIntent().getParcelableArrayListExtra("co.velvitro.sdk.RESULT_ORDERS");

                if (orders == null) {
                    orders = new ArrayList<>();
                }

                OrderInfo order = new OrderInfo(orderId);
                orders.add(order);

                Intent updateOrderIntent = new Intent("co.velvitro.sdk.EVENT_ORDER");
                updateOrderIntent.putExtra("co.velvitro.sdk.RESULT_ORDER", order);

                // Listeners inside the app receive the single new order at once, while the full
                // list travels on the intents.
                LocalBroadcastManager.getInstance(this).sendBroadcast(updateOrderIntent);

                getIntent().putParcelableArrayListExtra("co.velvitro.sdk.RESULT_ORDERS", orders);
                // All of this intent's extras, including the updated list, are copied into the
                // receipt intent and replace any same-named extras it already set.
                newIntent.putExtras(getIntent());
                startActivity(newIntent);
            }
            else {
                // Any non-OK payment result, including a cancel, only shows a toast and leaves the
                // user on this screen.
                Toast.makeText(OrderActivity.this, "Payment cancelled", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public final void onHelpOptionSelected(int which) {
        // Row 0 opens the FAQ page with the UI language as the hl parameter (zh is narrowed to
        // zh_hk or zh_tw), row 1 opens an email chooser, and any other value is logged as a
        // cancel.
        if (which == 0) {
            Locale locale = getResources().getConfiguration().locale;
            String language = locale.getLanguage();
            String country = locale.getCountry();

            if ("zh".equals(language)) {
                if ("HK".equals(country)) {
                    language = "zh_hk";
                }
                else if("TW".equals(country)) {
                    language = "zh_tw";
                }
            }

            startActivity(WebViewActivity.newIntent(this, "FAQ", "http://printshop.example/faq/?hl=" + language, false, true, true));
            trackEvent("FAQ", "tap", "FAQ");
        }
        else if (which == 1) {
            // The current time is appended to the subject so that separate support emails can be
            // told apart.
            final Calendar now = Calendar.getInstance();

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"cs@printshop.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Question about an order-" + now.getTime().toString());
            startActivity(Intent.createChooser(emailIntent, "Send Email"));
            trackEvent("FAQ", "tap", "contact printshop");
        }
        else {
            trackEvent("FAQ", "tap", "cancel");
        }
    }

    @Override
    public final void onTokenReceived(TokenResult result) {
        paymentId = result.token;

        if (orderPending) {
            submitOrder();
        }
    }

    /**
     * A payment failure closes the activity; the finish override below still reports RESULT_OK
     * with the current intent.
     */
    @Override
    public final void onPaymentFailed(String errorMessage) {
        hideProgress();
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void finish() {
        // Every exit reports RESULT_OK with this activity's intent, so the caller always receives
        // the accumulated "co.velvitro.sdk.RESULT_ORDERS" list, including after a back press or a
        // failure.
        setResult(RESULT_OK, getIntent());
        super.finish();
    }
}
