package com.soltenia.artflow;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

/** LinearLayout subclass that, on Android 4.4 and later while the window is floating, limits
 * its height to the real display height minus 104dp.
 */
public class LinearLayoutKitKatFix extends LinearLayout {

    private Point realSize = new Point();
    private DisplayMetrics metrics = new DisplayMetrics();
    /**
     * Defaults to true, so the limit applies until the flag is cleared.
     */
    private boolean windowFloating = true;

    public LinearLayoutKitKatFix(Context context) {
        super(context);
    }

    public LinearLayoutKitKatFix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutKitKatFix(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // API 19 is Android 4.4.
        if (Build.VERSION.SDK_INT >= 19 && windowFloating) {
            getDisplay().getRealSize(realSize);
            getDisplay().getMetrics(metrics);

            // Example: a real height of 1920px at density 2 gives a limit of 1712px.
            int height = (int) (realSize.y - metrics.density * 104);

            if (getMeasuredHeight() > height) {
                // Re-measures only when too tall; AT_MOST lets the children take less than the
                // limit.
                super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            }
        }
    }

    /** Set window floating flag controlling the need of fix. When window is floating the
     * height limit is applied.
     * @param flag true if the window is floating
     */
    public void setWindowFloating(boolean flag) {
        if (windowFloating != flag) {
            windowFloating = flag;
            // Re-runs measurement so the new flag takes effect.
            requestLayout();
        }
    }

}
