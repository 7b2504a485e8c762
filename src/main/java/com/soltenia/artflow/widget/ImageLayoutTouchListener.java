/*
 * Resizes the image of an ImageLayoutView by dragging. Touch-down records the point and the
 * current size. Each move measures the drag from that point, applies a dead zone and sets a new
 * size, clamped to the content area and to at least 128 pixels, keeping the locked aspect when one
 * is set. A release with the size unchanged swaps width and height. Each move and release reports
 * the size to the view's imageSizeListener, if any, and invalidates the view.
 */
package com.soltenia.artflow.widget;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import util.DensityUtils;

public final class ImageLayoutTouchListener implements View.OnTouchListener {
    public PointF downPoint;
    public int downWidth;
    public int downHeight;

    public final ImageLayoutView imageLayout;

    public ImageLayoutTouchListener(ImageLayoutView view) {
        this.imageLayout = view;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            downPoint = new PointF(e.getX(), e.getY());
            // The image size at touch-down. Moves apply relative to it.
            downWidth = imageLayout.imageWidth;
            downHeight = imageLayout.imageHeight;
            return true;
        } else if (MotionEvent.ACTION_MOVE == e.getAction()) {

            float deltaX = e.getX() - downPoint.x;
            float deltaY = e.getY() - downPoint.y;

            float sign = 0.f;

            // Each axis ignores drags under 4dp and takes 4dp off larger ones, so the size starts
            // changing from zero at the threshold; if 4dp is 8 pixels, a 20-pixel drag counts as
            // 12.
            if (Math.abs(deltaX) < DensityUtils.dpToPx(4.f)) {
                deltaX = 0;
            } else {
                sign = Math.signum(deltaX);
                deltaX -= sign * DensityUtils.dpToPx(4.f);
            }

            if (Math.abs(deltaY) < DensityUtils.dpToPx(4.f)) {
                deltaY = 0;
            } else {
                sign = Math.signum(deltaY);
                deltaY -= sign * DensityUtils.dpToPx(4.f);
            }

            final int minSize = 128;
            // Vertical drag multiplier, used when no aspect is locked.
            final int scale = 5;

            // Width grows by toPixels(3) per pixel of horizontal drag, clamped to contentWidth and
            // then to at least minSize. If contentWidth is below 128, the result is 128.
            imageLayout.imageWidth = Math.max(
                    Math.min(
                            (int) (this.downWidth + deltaX * DensityUtils.dpToPx(3.f)),
                            imageLayout.contentWidth
                    ),
                    minSize
            );
            // Height follows the clamped width, then width is recomputed from the clamped height
            // so both keep the ratio; with aspect 2, width 600 and contentHeight 200, height
            // becomes 200 and width 400. Vertical drag is ignored here.
            if (imageLayout.lockedAspect > 0) {
                imageLayout.imageHeight = Math.max(
                        Math.min(
                                (int) (imageLayout.imageWidth / imageLayout.lockedAspect),
                                imageLayout.contentHeight
                        ),
                        minSize
                );
                imageLayout.imageWidth = Math.max(
                        Math.min(
                                (int) (imageLayout.imageHeight * imageLayout.lockedAspect),
                                imageLayout.contentWidth
                        ),
                        minSize
                );

            } else {
                // A 20-pixel vertical drag from height 300 gives 400.
                imageLayout.imageHeight = Math.max(
                        Math.min(
                                (int) (this.downHeight + deltaY * scale),
                                imageLayout.contentHeight
                        ),
                        minSize
                );
            }

            if (null != imageLayout.imageSizeListener)
                imageLayout.imageSizeListener.onImageSizeChanged(imageLayout.imageWidth, imageLayout.imageHeight);
            imageLayout.invalidate();
            return true;
        } else if (MotionEvent.ACTION_UP == e.getAction()) {
            // When release finds the size equal to the touch-down size, as after a tap, width and
            // height trade places.
            if (this.downWidth == imageLayout.imageWidth &&
                    this.downHeight == imageLayout.imageHeight) {
                // switch sizes
                final int temp = imageLayout.imageWidth;
                imageLayout.imageWidth = imageLayout.imageHeight;
                imageLayout.imageHeight = temp;
            }
            if (null != imageLayout.imageSizeListener)
                imageLayout.imageSizeListener.onImageSizeChanged(imageLayout.imageWidth, imageLayout.imageHeight);
            imageLayout.invalidate();
            return true;
        }
        // Other actions, such as cancel, are not consumed.
        return false;
    }
}
