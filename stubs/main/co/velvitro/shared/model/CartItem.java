// Stand-in for the print shop SDK's (co.velvitro) cart item: one cloth in one colour with its
// images and the area the design is printed on.
package co.velvitro.shared.model;

import android.graphics.Bitmap;
import android.graphics.RectF;

public interface CartItem {
    int getClothId();

    int getColorId();

    Bitmap getBaseImage();

    Bitmap getOverlayImage();

    RectF getImageBounds();
}
