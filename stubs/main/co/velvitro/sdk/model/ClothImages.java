// Stand-in for the print shop SDK's (co.velvitro) cloth images: the URLs of a cloth's base and
// overlay images in one colour, and their bitmaps once loaded.
package co.velvitro.sdk.model;

import android.graphics.Bitmap;
import android.graphics.RectF;

import co.velvitro.shared.model.CartItem;

public class ClothImages implements CartItem {
    public final int clothId;
    public final int colorId;
    public final String baseUrl;
    public final String overlayUrl;
    public final RectF bounds;
    public Bitmap baseBitmap;
    public Bitmap overlayBitmap;

    public ClothImages(int clothId, int colorId, String baseUrl, String overlayUrl, RectF bounds) {
        this.clothId = clothId;
        this.colorId = colorId;
        this.baseUrl = baseUrl;
        this.overlayUrl = overlayUrl;
        this.bounds = bounds;
    }

    @Override
    public int getClothId() {
        return clothId;
    }

    @Override
    public int getColorId() {
        return colorId;
    }

    @Override
    public Bitmap getBaseImage() {
        return baseBitmap;
    }

    @Override
    public Bitmap getOverlayImage() {
        return overlayBitmap;
    }

    @Override
    public RectF getImageBounds() {
        return bounds;
    }
}
