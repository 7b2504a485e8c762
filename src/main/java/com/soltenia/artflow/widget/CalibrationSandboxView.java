/*
 * Places gridX × gridY stylus targets across the view inside a 28dp margin. Each target is drawn
 * as a crosshair that fades out while a circle and check-mark bitmap grow in once it is hit, and a
 * pointer dot follows hover and stylus movement. setGridSize has to run before layout, drawing or
 * touches, since all three index calibrationPoints, and onLayout assigns positions and clears
 * every hit whenever the layout changes. A stylus ACTION_DOWN within 100 px of an unhit target
 * records the touch's offset from it, animates that point's checkMarkState from 0 to 1 through its
 * reflective setter, and notifies the done listener once every point has an offset.
 * getCalibrationData then pairs screen positions with offsets, and sequential mode limits drawing
 * and hitting to the first unhit point.
 */
package com.soltenia.artflow.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Keep;

import util.DensityUtils;

/**
 * View showing a grid of targets that have to be hit with the stylus. The offset of each hit
 * from its target is recorded as calibration data.
 */
public final class CalibrationSandboxView extends View
{
    /**
     * A hit radius in view pixels, compared squared against the touch distance, so 100 becomes
     * 10000.
     */
    private static final int TOUCH_TOLERANCE = 100;

    /**
     * Crosshair length in dp, converted to pixels when drawn.
     */
    private static final int CROSHAIR_LENGTH = 26;

    private static final int POINTER_SIZE = 3;

    /**
     * Check-mark animation length in milliseconds.
     */
    private static final long ANIMATION_DURATION = 160;

    public int gridX;

    public int gridY;

    /**
     * Indexed as y * gridWidth + x, where gridWidth and gridHeight are gridX and gridY swapped in
     * portrait, as in onLayout.
     */
    public CalibrationPoint calibrationPoints[];

    public Point pointerPosition;

    public boolean pointerVisible;

    public boolean sequential;

    public Paint pointPaint;

    public Paint checkPaint;

    public Bitmap checkMarkBitmap;

    public Matrix checkMatrix;

    public Paint pointerPaint;

    public OnCalibrationDoneListener doneListener;

    public CalibrationSandboxView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Returns, for each point, its position in screen coordinates followed by the offset of
     * the user's hit from it.
     *
     * @return the calibration data or {@code NULL} if not all points have been hit yet
     */
    public final PointF[] getCalibrationData()
    {
        // Returns null as soon as any point lacks an offset, so only a complete grid produces
        // data.
        for (int i = 0; i < calibrationPoints.length; i++)
        {
            if (calibrationPoints[i].offset == null)
            {
                return null;
            }
        }
        // Even entries hold target positions shifted by the view's on-screen location. Odd entries
        // hold the same PointF offset objects in view pixels, so a 2×2 grid yields 8 entries.
        PointF[] data = new PointF[calibrationPoints.length * 2];
        int[] location = new int[2];
        getLocationOnScreen(location);
        for (int i = 0; i < calibrationPoints.length; i++)
        {
            data[i*2] = new PointF(calibrationPoints[i].position.x +
                location[0], calibrationPoints[i].position.y + location[1]);
            data[i*2 + 1] = calibrationPoints[i].offset;
        }
        return data;
    }

    public final Pair<Integer, Integer> getGridSize()
    {
        return Pair.create(gridX, gridY);
    }

    public final Pair<Integer, Integer> getGridXYSize()
    {
        // A wider-than-tall view keeps (gridX, gridY), and any other view, including a square one,
        // swaps them. For example, a 4×3 grid becomes (3, 4) in portrait.
        int gridWidth = (getWidth() > getHeight()) ?
            gridX :
            gridY;

        int gridHeight = (getWidth() > getHeight()) ?
            gridY :
            gridX;

        return Pair.create(gridWidth, gridHeight);
    }


    public final OnCalibrationDoneListener getOnCalibrationDoneListener()
    {
        return doneListener;
    }

    @Override
    public final void onDraw(Canvas canvas)
    {
        for (CalibrationPoint point : calibrationPoints)
        {
            int cp_x = point.position.x;
            int cp_y = point.position.y;
            // The crosshair fades as the check mark grows: checkMarkState 0.25 draws it at alpha
            // 191.
            final float opacity = 1.0f - point.checkMarkState;
            final int crosshairLength = DensityUtils.dpToPxInt(CROSHAIR_LENGTH);
            Paint p = pointPaint;
            p.setAlpha((int)(255.0f * opacity));
            canvas.drawLine(cp_x - (crosshairLength / 2), cp_y, cp_x +
                (crosshairLength / 2), cp_y, p);
            canvas.drawLine(cp_x, cp_y - (crosshairLength / 2), cp_x,
                cp_y + (crosshairLength / 2), p);
            canvas.drawCircle(cp_x, cp_y, DensityUtils.dpToPx(2), p);

            int targetX = point.position.x;
            int targetY = point.position.y;
            final float state = point.checkMarkState;
            // Example: at state 0.5 the circle radius is 10dp, the bitmap is at half size and
            // rotated 45°, and the paint alpha is 127.
            if (state > 0)
            {
                final float outerCircleRadius = DensityUtils.dpToPx(20) * state;
                Paint wp = checkPaint;
                canvas.drawCircle(targetX, targetY, outerCircleRadius, wp);

                /* checkMarkState is animated from 0 to 1 by an ObjectAnimator; the check mark
                   is scaled, rotated and faded in along with it */
                final float scale = state;
                final float angle = 1.0f - state;
                Matrix m = checkMatrix;
                Bitmap bmp = checkMarkBitmap;
                m.setTranslate(targetX - bmp.getWidth() / 2, targetY - bmp.getHeight() / 2);
                m.postScale(scale, scale, targetX, targetY);
                m.postRotate(angle * 90.0f, targetX, targetY);
                wp.setAlpha((int)(255.0f * state));
                canvas.drawBitmap(bmp, m, wp);
                // Restores full alpha because the same paint draws the next point's circle.
                wp.setAlpha(255);
            }

            /* In sequential mode only the points up to the first one not yet hit are drawn */
            if (sequential && point.offset == null)
            {
                break;
            }
        }
        if (pointerVisible && pointerPosition != null)
        {
            canvas.drawCircle(pointerPosition.x, pointerPosition.y,
                DensityUtils.dpToPx(POINTER_SIZE), pointerPaint);
        }
    }

    @Override
    public final boolean onHoverEvent(MotionEvent  e)
    {
        // Enter and move events update the pointer position, and exit clears it. The view redraws
        // only when the pointer is shown, and these events are consumed while all others go to the
        // superclass.
        switch (e.getActionMasked())
        {
            case MotionEvent.ACTION_HOVER_MOVE:
            case MotionEvent.ACTION_HOVER_ENTER:
                pointerPosition = new Point((int)e.getX(), (int)e.getY());
                if (pointerVisible)
                {
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_HOVER_EXIT:
                pointerPosition = null;
                if (pointerVisible)
                {
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_BUTTON_PRESS:
            case MotionEvent.ACTION_BUTTON_RELEASE:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_SCROLL:
            case MotionEvent.ACTION_UP:
            default:
                // Nothing
                break;
        }
        return super.onHoverEvent(e);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        if (changed)
        {
            // Example: a 1000×600 view with gridX 3 and gridY 2 gives 3 columns and 2 rows. If the
            // margin comes out as 56 px, the columns step (944 − 56) / 2 = 444 to x = 56, 500,
            // 944, and the rows step 488 to y = 56, 544.
            final int width = right - left;
            final int height = bottom - top;

            int gridWidth = (width > height) ?
                gridX :
                gridY;

            int gridHeight = (width > height) ?
                gridY :
                gridX;

            final int leftPadding = DensityUtils.dpToPxInt(28);
            final int rightPadding = width - DensityUtils.dpToPxInt(28);
            final int topPadding = DensityUtils.dpToPxInt(28);
            final int bottomPadding = height - DensityUtils.dpToPxInt(28);
            int cp_x = leftPadding;

            for (int x = 0; x < gridWidth; x++)
            {
                int cp_y = topPadding;
                for (int y = 0; y < gridHeight; y++)
                {
                    // Each grid dimension must be at least 2, because the row and column steps
                    // divide by one less than it.
                    CalibrationPoint cp = calibrationPoints[y * gridWidth + x];
                    // Every changed layout, such as a rotation, clears the recorded hits and
                    // restarts calibration.
                    cp.checkMarkState = 0;
                    cp.offset = null;
                    cp.position.set(cp_x, cp_y);
                    cp_y += (bottomPadding - topPadding) / (gridHeight - 1);
                }
                cp_x += (rightPadding - leftPadding) / (gridWidth - 1);
            }
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e)
    {   switch (e.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                // Only the stylus counts. Finger touches fall through to the superclass.
                if (MotionEvent.TOOL_TYPE_STYLUS != e.getToolType(0))
                {
                    break;
                }

                /* Find the first target not yet hit within reach of the stylus, record the
                   offset of the hit and animate its check mark */

                final float x = e.getX();
                final float y = e.getY();

                for (CalibrationPoint point : calibrationPoints)
                {
                    if (point.offset != null)
                    {
                        continue;
                    }

                    final float dx = x - point.position.x;
                    final float dy = y - point.position.y;

                    // Squared distances avoid a square root. Example: dx 60, dy 70 gives 8500,
                    // which is under 10000, so it is a hit.
                    if (((dx * dx) + (dy * dy)) < (TOUCH_TOLERANCE * TOUCH_TOLERANCE))
                    {
                        // The offset is the touch minus the target, so a hit 5 px right of and 3
                        // px above the target stores (5, −3).
                        point.offset = new PointF(dx, dy);

                        ObjectAnimator anim = ObjectAnimator.ofFloat(
                            point, "checkMarkState", 0.0f, 1.0f);
                        anim.setDuration(ANIMATION_DURATION);
                        anim.start();

                        invalidate();

                        boolean gridCallibrated = true;
                        for (CalibrationPoint cp : calibrationPoints)
                        {
                            if (cp.offset == null)
                            {
                                gridCallibrated = false;
                                break;
                            }
                        }

                        /* All points have been hit */
                        if (gridCallibrated)
                        {
                            final OnCalibrationDoneListener listener = doneListener;
                            if (listener != null)
                            {
                                listener.notifyCalibrationDone();
                            }
                        }

                        // Stops after the first target hit, so one touch records at most one
                        // point.
                        break;
                    }

                    // An unhit point out of reach ends the search in sequential mode, so only the
                    // first unhit point can be hit there.
                    if (sequential)
                    {
                        /* In sequential mode only the first point not yet hit can be hit */
                        break;
                    }
                }

                // The down event is consumed even when nothing was hit, so the following move and
                // up events reach this view.
                pointerPosition = new Point((int)e.getX(), (int)e.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (MotionEvent.TOOL_TYPE_STYLUS != e.getToolType(0))
                {
                    break;
                }

                pointerPosition = new Point((int)e.getX(), (int)e.getY());
                if (pointerVisible)
                {
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (MotionEvent.TOOL_TYPE_STYLUS != e.getToolType(0))
                {
                    break;
                }

                // Lifting the stylus hides the pointer dot.
                pointerPosition = null;
                if (pointerVisible)
                {
                    invalidate();
                }
                return true;
            default:
                break;
        }
        return super.onTouchEvent(e);
    }

    public final void setGridSize(int sizeX, int sizeY)
    {
        this.gridX = sizeX;
        this.gridY = sizeY;
        // Creates fresh, unhit points. Their positions stay at the origin until onLayout runs with
        // a changed layout.
        calibrationPoints = new CalibrationPoint[sizeX * sizeY];
        for (int i = 0; i < calibrationPoints.length; i++)
        {
            calibrationPoints[i] = new CalibrationPoint();
        }
    }

    public final void setOnCalibrationDoneListener(OnCalibrationDoneListener listener)
    {
        doneListener = listener;
    }

    public final void setPointerVisible(boolean visible)
    {
        this.pointerVisible = visible;
    }

    public final void setSequential(boolean sequential)
    {
        this.sequential = sequential;
    }

    /**
     * A grid target: its position in the view, the offset of the stylus hit from it
     * ({@code null} until hit) and the state of its check mark animation.
     */
    @Keep
    public class CalibrationPoint
    {
        /**
         * Drives the check-mark animation from 0 (not drawn) to 1 (full size, upright, opaque),
         * and sets the crosshair's opacity to 1 minus its value.
         */
        float checkMarkState;

        /**
         * Stays null until the point is hit. The drawing, hit testing and completeness checks all
         * use it as the hit flag.
         */
        PointF offset;

        Point position = new Point();

        @SuppressWarnings("unused") // Getter for object animation usage
        public float getCheckMarkState()
        {
            return checkMarkState;
        }

        @SuppressWarnings("unused") // Setter for object animation usage
        public void setCheckMarkState(float checkMarkState)
        {
            // ObjectAnimator calls this on each frame through the "checkMarkState" property, and
            // the invalidation redraws the enclosing view so the animation shows.
            this.checkMarkState = checkMarkState;
            CalibrationSandboxView.this.invalidate();
        }
    }

    /**
     * Called once per touch that completes the grid, from inside onTouchEvent.
     */
    public interface OnCalibrationDoneListener
    {
        void notifyCalibrationDone();
    }
}
