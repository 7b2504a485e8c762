// Stand-in for the print shop SDK's (co.velvitro) design screen: places the host's image on the
// chosen cloth (style and colour), saves the placed design and opens the order screen with it.
package co.velvitro.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import co.velvitro.sdk.image.ImageLoadListener;
import co.velvitro.sdk.image.ImageLoader;
import co.velvitro.sdk.model.ClothImages;
import co.velvitro.sdk.view.TeeDesignView;
import co.velvitro.shared.model.ClothCategory;
import co.velvitro.shared.model.ClothColor;
import co.velvitro.shared.util.ClothManager;
import co.velvitro.shared.view.CircularView;

public class DesignActivity extends BaseActivity implements ImageLoadListener {
    public static final String EXTRA_IMAGE = "co.velvitro.sdk.EXTRA_IMAGE";
    private ClothManager clothManager;
    private TeeDesignView designView;
    private LinearLayout colorsLayout;
    private TextView styleText;
    private Bitmap image;

    public static Intent createIntent(Activity activity, String affiliate, String appName, Uri image, String name,
                                      String email, String caption, String originalPath) {
        Intent intent = new Intent(activity, DesignActivity.class);
        intent.putExtra("extra_affiliate", affiliate);
        intent.putExtra("extra_app_name", appName);
        intent.putExtra(EXTRA_IMAGE, image);
        intent.putExtra("extra_name", name);
        intent.putExtra("extra_email", email);
        intent.putExtra("extra_caption", caption);
        intent.putExtra("extra_original_path", originalPath);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clothManager = ClothManager.getInstance();
        Uri uri = getIntent().getParcelableExtra(EXTRA_IMAGE);
        image = uri == null ? null : BitmapFactory.decodeFile(uri.getPath());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        styleText = new TextView(this);
        styleText.setOnClickListener(v -> showStylePicker());
        layout.addView(styleText);
        designView = new TeeDesignView(this);
        layout.addView(designView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        colorsLayout = new LinearLayout(this);
        layout.addView(colorsLayout);
        Button next = new Button(this);
        next.setId(android.R.id.button1);
        next.setText("Next");
        next.setOnClickListener(v -> openOrder());
        layout.addView(next);
        setContentView(layout);

        designView.setImage(image);
        showCloth();
    }

    @Override
    protected void onStart() {
        super.onStart();
        trackScreen("/design");
    }

    private void showStylePicker() {
        final List<ClothCategory> categories = clothManager.categories;
        CharSequence[] names = new CharSequence[categories.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = categories.get(i).getName();
        }
        new AlertDialog.Builder(this).setItems(names, (dialog, which) -> {
            clothManager.selectCategory(categories.get(which));
            showCloth();
        }).show();
    }

    /** Shows the chosen style, its colours and the cloth in the chosen colour. */
    private void showCloth() {
        styleText.setText(clothManager.selectedCategory.getName());
        colorsLayout.removeAllViews();
        int size = Math.round(40 * getResources().getDisplayMetrics().density);
        for (final ClothColor color : clothManager.selectedCategory.colors) {
            CircularView swatch = new CircularView(this);
            swatch.setColor(color.rgb);
            swatch.setChecked(color == clothManager.selectedColor);
            swatch.setContentDescription(color.name);
            swatch.setOnClickListener(v -> {
                clothManager.selectedColor = color;
                showCloth();
            });
            colorsLayout.addView(swatch, new LinearLayout.LayoutParams(size, size));
        }
        ClothImages cloth = (ClothImages) clothManager.getCloth();
        showProgress();
        ImageLoader.getInstance(this).load(cloth.baseUrl, null, this);
        ImageLoader.getInstance(this).load(cloth.overlayUrl, null, this);
    }

    @Override
    public void onImageLoaded(String url, Bitmap bitmap) {
        ClothImages cloth = (ClothImages) clothManager.getCloth();
        if (cloth.baseUrl.equals(url)) {
            cloth.baseBitmap = bitmap;
        }
        if (cloth.overlayUrl.equals(url)) {
            cloth.overlayBitmap = bitmap;
        }
        if (cloth.baseBitmap != null && cloth.overlayBitmap != null) {
            hideProgress();
            designView.setCloth(cloth);
        }
    }

    @Override
    public void onImageLoadFailed() {
        hideProgress();
        Toast.makeText(this, "Fail to load image", Toast.LENGTH_SHORT).show();
    }

    /** Draws the image as placed into the print area (at twice its size), saves it and orders it. */
    private void openOrder() {
        if (image == null) {
            Toast.makeText(this, "No image to print", Toast.LENGTH_SHORT).show();
            return;
        }
        RectF bounds = clothManager.selectedCategory.bounds;
        int w = Math.round(bounds.width() * 2), h = Math.round(bounds.height() * 2);
        Bitmap canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        float scale = Math.min((float) w / image.getWidth(), (float) h / image.getHeight()) * designView.getScale();
        Matrix matrix = new Matrix();
        matrix.postTranslate(-image.getWidth() / 2f, -image.getHeight() / 2f);
        matrix.postRotate(designView.getImageRotation());
        matrix.postScale(scale, scale);
        matrix.postTranslate(w / 2f + designView.getImageScaledTranslationX() * scale, h / 2f + designView.getImageScaledTranslationY() * scale);
        new Canvas(canvasBitmap).drawBitmap(image, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));

        File canvasFile = new File(getCacheDir(), "velvitro_canvas.png");
        try (FileOutputStream out = new FileOutputStream(canvasFile)) {
            canvasBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Toast.makeText(this, "Could not save the design", Toast.LENGTH_SHORT).show();
            return;
        }
        String originalPath = getIntent().getStringExtra("extra_original_path");
        if (originalPath == null) {
            originalPath = ((Uri) getIntent().getParcelableExtra(EXTRA_IMAGE)).getPath();
        }
        ClothCategory category = clothManager.selectedCategory;
        trackEvent("design", "tap", "next");
        startActivityForResult(OrderActivity.createIntent(this, getIntent(), clothManager.getCloth(), canvasBitmap,
                category.getName(), category.id, canvasFile.getPath(), originalPath), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The order screen answers the orders placed; they go back to the host app.
        if (requestCode == 1 && data != null) {
            setResult(RESULT_OK, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Back from the receipt: the intent carries the orders; "back to the app" also finishes.
        setResult(RESULT_OK, intent);
        if (intent.getBooleanExtra("co.velvitro.sdk.EXTRA_FINISH", false)) {
            finish();
        }
    }
}
