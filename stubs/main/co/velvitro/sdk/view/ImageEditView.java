// Stand-in for the print shop SDK's (co.velvitro) image placement view: shows the design image
// fitted and centred, moved by one finger, scaled and turned by two.
package co.velvitro.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class ImageEditView extends View {
    private final Redrawable host;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Bitmap bitmap;
    private float scale = 1f;
    private float rotation;
    private float translationX;
    private float translationY;
    private float lastX, lastY, lastSpan, lastAngle;

    public ImageEditView(Context context, Redrawable host) {
        super(context);
        this.host = host;
    }

    public void reset() {
        scale = 1f;
        rotation = 0f;
        translationX = 0f;
        translationY = 0f;
        host.redraw();
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        reset();
    }

    public float getScale() {
        return scale;
    }

    public float getImageTranslationX() {
        return translationX;
    }

    public float getImageTranslationY() {
        return translationY;
    }

    public float getImageRotation() {
        return rotation;
    }

    /** Translation in pixels of the unscaled image. */
    public float getImageScaledTranslationX() {
        return translationX / (fitScale() * scale);
    }

    public float getImageScaledTranslationY() {
        return translationY / (fitScale() * scale);
    }

    private float fitScale() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return 1f;
        }
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            Matrix m = new Matrix();
            m.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
            m.postRotate(rotation);
            m.postScale(fitScale() * scale, fitScale() * scale);
            m.postTranslate(getWidth() / 2f + translationX, getHeight() / 2f + translationY);
            canvas.drawBitmap(bitmap, m, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            float dx = event.getX(1) - event.getX(0);
            float dy = event.getY(1) - event.getY(0);
            float span = (float) Math.hypot(dx, dy);
            float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && lastSpan > 0) {
                scale *= span / lastSpan;
                rotation += angle - lastAngle;
            }
            lastSpan = span;
            lastAngle = angle;
        } else {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && lastSpan == 0) {
                translationX += event.getX() - lastX;
                translationY += event.getY() - lastY;
            }
            if (event.getActionMasked() != MotionEvent.ACTION_MOVE) {
                lastSpan = 0;
            }
            lastX = event.getX();
            lastY = event.getY();
        }
        host.redraw();
        invalidate();
        return true;
    }
}
