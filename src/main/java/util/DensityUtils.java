package util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import com.soltenia.artflow.R;

/**
 * dp to pixel conversion with the density of the last context passed to init (the system
 * density until then).
 */
public final class DensityUtils {

    private static float density = Resources.getSystem().getDisplayMetrics().density;

    private DensityUtils() {
    }

    public static void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public static float dpToPx(float dp) {
        return dp * density;
    }

    public static int dpToPxInt(float dp) {
        return Math.round(dp * density);
    }

    /** Scale of a gallery item's content within its cell. */
    public static float getItemScale(Context context) {
        TypedValue value = new TypedValue();
        context.getResources().getValue(R.dimen.gallery_item_scale, value, true);
        return value.getFloat();
    }
}
