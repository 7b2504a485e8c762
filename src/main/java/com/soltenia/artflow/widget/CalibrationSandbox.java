/*
 * Stylus calibration view that lays a square grid of crosshair targets over its area, records for
 * each target how far the first stylus press near it landed from its centre, and animates a check
 * mark there. Touch events fill in offsets, onLayout places the targets, onDraw reads both, and
 * each check mark animation drives redraws through the point's state setter. In sequential mode
 * only the first uncalibrated target accepts presses, and targets after it are not drawn. When a
 * press completes the grid the listener is notified, and from then on getCalibrationData returns
 * target screen positions paired with their offsets.
 */
package com.soltenia.artflow.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.soltenia.artflow.R;
import com.soltenia.artflow.widget.CalibrationSandboxView.OnCalibrationDoneListener;
import com.soltenia.artflow.annotation.KeepClass;

public final class CalibrationSandbox extends View {
    /**
     * Index is column + row * gridSize; the whole array is replaced by setGridSize.
     */
    private CalibrationPoint[] calibrationPoints;
    private Paint linePaint = new Paint();
    private Paint fillPaint = new Paint();
    private Paint strokePaint = new Paint();
    private Matrix bitmapMatrix = new Matrix();
    private Bitmap checkBitmap;
    private boolean sequential;
    private int gridSize;
    private int defaultGridSize = 4;
    private OnCalibrationDoneListener doneListener;
    /**
     * Only controls drawing; pointerPosition is tracked either way.
     */
    private boolean pointerVisible;
    /**
     * Null when no stylus is hovering or touching.
     */
    private Point pointerPosition;

    public CalibrationSandbox(Context context) {
        this(context, null);
    }

    private CalibrationSandbox(Context context, AttributeSet attributeSet) {
        this(context, null, 0);
    }

    private CalibrationSandbox(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, 0);
        // Builds the point array before anything can draw or touch; the view has no size yet, so
        // positions stay (0,0) until layout.
        setGridSize(defaultGridSize);
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.rgb(255, 152, 0));
        linePaint.setStrokeWidth(dpToPx(1));
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(Color.rgb(10, 143, 8));
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.rgb(0, 0, 0));
        strokePaint.setStrokeWidth(dpToPx(1));
        strokePaint.setStyle(Paint.Style.STROKE);
        checkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_done);
    }

    public final void setOnCalibrationDoneListener(OnCalibrationDoneListener listener) {
        doneListener = listener;
    }

    public final OnCalibrationDoneListener getOnCalibrationDoneListener() {
        return doneListener;
    }

    /**
     * True once every point has an offset; a grid with no points counts as calibrated.
     */
    private boolean allCalibrated() {
        boolean allCalibrated = true;
        for (int i = 0; i < calibrationPoints.length; i++) {
            if (calibrationPoints[i].offset == null) {
                allCalibrated = false;
                break;
            }
        }
        return allCalibrated;
    }

    /**
     * Returns null until every target has been hit. Otherwise entry 2k is target k's centre in
     * screen coordinates and entry 2k+1 its stored offset object: with the view at (0,100) on
     * screen and a target at (40,60), entry 2k is (40,160).
     */
    public final PointF[] getCalibrationData() {
        PointF[] points = null;
        if (allCalibrated()) {
            points = new PointF[calibrationPoints.length * 2];
            int[] screenLocation = new int[2];
            getLocationOnScreen(screenLocation);
            for (int i = 0; i < calibrationPoints.length; i++) {
                points[i * 2] = new PointF(
                        calibrationPoints[i].position.x + screenLocation[0],
                        calibrationPoints[i].position.y + screenLocation[1]
                );
                points[i * 2 + 1] = calibrationPoints[i].offset;
            }
        }
        return points;
    }

    public final void setSequential(boolean sequential) {
        this.sequential = sequential;
    }

    /**
     * This replaces every point, discarding recorded offsets. If the view already has a size, new
     * positions are computed at once; otherwise they stay (0,0) until onLayout next runs with
     * changed set.
     */
    public final void setGridSize(int size) {
        gridSize = size;
        calibrationPoints = new CalibrationPoint[gridSize * gridSize];
        for (int i = 0; i < calibrationPoints.length; i++) {
            calibrationPoints[i] = new CalibrationPoint();
        }
        if (getWidth() > 0 || getHeight() > 0) {
            // Calling onLayout directly with changed true recomputes every position for the
            // current bounds.
            onLayout(true, getLeft(), getTop(), getRight(), getBottom());
            invalidate();
        }
    }

    public final int getGridSize() {
        return gridSize;
    }

    public final void setPointerVisible(boolean visible) {
        pointerVisible = visible;
    }

    /**
     * Hover enter, move and exit are always consumed so the pointer position stays current, but a
     * redraw happens only when the pointer is shown.
     */
    @Override public final boolean onHoverEvent(MotionEvent motionEvent) {
        boolean result;
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_HOVER_ENTER:
            case MotionEvent.ACTION_HOVER_MOVE:
                pointerPosition = new Point((int) motionEvent.getX(), (int) motionEvent.getY());
                if (pointerVisible) {
                    invalidate();
                }
                result = true;
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
                pointerPosition = null;
                if (pointerVisible) {
                    invalidate();
                }
                result = true;
                break;
            default:
                result = super.onHoverEvent(motionEvent);
        }
        return result;
    }

    @Override public final boolean onTouchEvent(MotionEvent motionEvent) {
        boolean result;
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a stylus as the first pointer records offsets; finger presses go to the
                // default handling.
                if (MotionEvent.TOOL_TYPE_STYLUS == motionEvent.getToolType(0)) {
                    boolean changes = false;
                    final float x = motionEvent.getX();
                    final float y = motionEvent.getY();
                    // Squared radius: a press counts for a target within 100 px of its centre,
                    // e.g. dx 60, dy 70 gives 3600 + 4900 = 8500, a hit.
                    final float epsSquared = 10000;
                    // Targets are scanned in index order and the first uncalibrated one in range
                    // is taken, so one press calibrates at most one target.
                    for (CalibrationPoint calibrationPoint : calibrationPoints) {
                        if (calibrationPoint.offset == null) {
                            final float dx = x - calibrationPoint.position.x;
                            final float dy = y - calibrationPoint.position.y;
                            final float distance = dx * dx + dy * dy;
                            if (distance < epsSquared) {
                                // Offset is press minus target centre, in view pixels.
                                calibrationPoint.offset = new PointF(dx, dy);
                                // Animates checkMarkState from 0 to 1 over 160 ms through the
                                // setter on CalibrationPoint.
                                final Animator animator = ObjectAnimator.ofFloat(
                                        calibrationPoint, "checkMarkState",
                                        0.0f, 1.0f);
                                animator.setDuration(160);
                                animator.start();
                                invalidate();
                                changes = true;
                                break;
                            } else if (sequential) {
                                break;
                            }
                        }
                    }
                    // Requiring a change means the listener fires once per grid, on the press that
                    // fills in the last offset.
                    if (changes && allCalibrated() && doneListener != null) {
                        doneListener.notifyCalibrationDone();
                    }
                    pointerPosition = new Point((int) motionEvent.getX(), (int) motionEvent.getY());
                    result = true;
                } else {
                    result = super.onTouchEvent(motionEvent);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (MotionEvent.TOOL_TYPE_STYLUS == motionEvent.getToolType(0)) {
                    pointerPosition = new Point((int) motionEvent.getX(), (int) motionEvent.getY());
                    if (pointerVisible) {
                        invalidate();
                    }
                    result = true;
                } else {
                    result = super.onTouchEvent(motionEvent);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (MotionEvent.TOOL_TYPE_STYLUS == motionEvent.getToolType(0)) {
                    pointerPosition = null;
                    if (pointerVisible) {
                        invalidate();
                    }
                    result = true;
                } else {
                    result = super.onTouchEvent(motionEvent);
                }
                break;
            default:
                result = super.onTouchEvent(motionEvent);
        }
        return result;
    }

    @Override protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Targets run from 28 dp in from the top-left to about 28 dp in from the bottom-right,
        // with equal integer steps of (size - 2 * padding) / (gridSize - 1).
        if (changed) {
            final int padding = dpToPx(28);
            int x = padding;
            final int width = right - left - padding;
            final int height = bottom - top - padding;
            // Example: width 1000 px, padding 56 px, grid 4 gives step (944 - 56) / 3 = 296 and
            // columns at 56, 352, 648, 944.
            for (int i = 0; i < gridSize; i++, x += (width - padding) / (gridSize - 1)) {
                int y = padding;
                for (int j = 0; j < gridSize; j++, y += (height - padding) / (gridSize - 1)) {
                    calibrationPoints[i + j * gridSize].position.set(x, y);
                }
            }
        }
    }

    @Override protected final void onDraw(Canvas canvas) {
        // Each crosshair fades as its check mark grows in, since opacity is 1 minus the animation
        // state.
        for (CalibrationPoint calibrationPoint : calibrationPoints) {
            final int cx = calibrationPoint.position.x;
            final int cy = calibrationPoint.position.y;
            final float opacity = 1.0f - calibrationPoint.checkMarkState;
            // The arm is 26 dp end to end, 13 dp each side of the centre.
            final int armSize = dpToPx(26);
            linePaint.setAlpha((int) (opacity * 255));
            canvas.drawLine(cx - armSize/2, cy, cx + armSize/2, cy, linePaint);
            canvas.drawLine(cx, cy - armSize/2, cx, cy + armSize/2, linePaint);
            canvas.drawCircle(cx, cy, dpToPx(2), linePaint);
            final int x = calibrationPoint.position.x;
            final int y = calibrationPoint.position.y;
            final float state = calibrationPoint.checkMarkState;
            if (state > 0.0f) {
                // Green disc grows to a 20 dp radius at state 1.
                canvas.drawCircle(x, y, state * dpToPx(20), fillPaint);
                // The bitmap is centred on the target, then scaled and rotated about it. At state 0
                // it is turned 90 degrees; at state 1 it is upright at full size.
                bitmapMatrix.setTranslate(x - checkBitmap.getWidth() / 2, y - checkBitmap.getHeight() / 2);
                bitmapMatrix.postScale(state, state, x, y);
                bitmapMatrix.postRotate(90 * (1.0f - state), x, y);
                fillPaint.setAlpha((int) (255 * state));
                canvas.drawBitmap(checkBitmap, bitmapMatrix, fillPaint);
                // Restores full alpha because the same paint fills the next point's disc.
                fillPaint.setAlpha(255);
            }
            // Stops after the first uncalibrated target, so in sequential mode later targets are
            // hidden until it is hit.
            if (sequential && calibrationPoint.offset == null) {
                break;
            }
        }
        // Hollow 3 dp circle marks the last stylus position.
        if (pointerVisible && pointerPosition != null) {
            canvas.drawCircle(pointerPosition.x, pointerPosition.y, dpToPx(3), strokePaint);
        }
    }

    private int dpToPx(int dp) {
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    /**
     * Non-static inner class, so setCheckMarkState can invalidate the enclosing view.
     */
    @KeepClass
    public class CalibrationPoint {
        /**
         * View pixels, set by onLayout.
         */
        Point position;
        /**
         * Null until hit; the hit test, allCalibrated and onDraw all treat null as uncalibrated.
         */
        PointF offset;
        /**
         * From 0, no check mark, to 1, check mark fully shown.
         */
        float checkMarkState;

        public CalibrationPoint() {
            position = new Point();
        }

        // Driven by the check mark animation, which looks the property up by name.
        public void setCheckMarkState(float checkMarkState) {
            this.checkMarkState = checkMarkState;
            invalidate();
        }

        public float getCheckMarkState() {
            return checkMarkState;
        }
    }
}
