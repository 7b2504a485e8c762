/*
 * Lets the user pick an image width and height by dragging handles on a rectangle drawn inside a
 * square view, where the rectangle's extent is the selected size scaled against visualMaxWidth and
 * visualMaxHeight. Touch events start a drag when they land in the enlarged height handle area at
 * the left edge or the width handle area at the bottom edge. They turn the touch position back
 * into image pixels, clamp it, and report changes through SizeChangeListener. The programmatic
 * setters change the same selectedWidth, selectedHeight and aspectRatio fields but send no
 * callbacks. Each change recomputes widthPosition and heightPosition through updateHandlePositions
 * before invalidate, and onDraw reads only those and contentRect.
 */
package com.soltenia.artflow;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/** Image size selector that shows the selected size as a rectangle with drag'n'drop-able
 * handles for width and height.
 */
public class ImageSizeSelectorView extends View {

    /**
     * Must be set before the user drags a handle, since onTouchEvent calls it directly whenever a
     * drag changes the size.
     */
    private SizeChangeListener sizeChangeListener;
    private Drawable handleBottomLeft,
                    handleBottomRight,
                    handleTopRight,
                    handleCorner,
                    frameDrawable;
    /**
     * Sizes in image pixels: the min values are the lower bounds for drags and setters, and the
     * max values are both the upper bounds and the scale that maps onto the full content
     * rectangle.
     */
    private int visualMinWidth = 128,
            visualMaxWidth = 2048,
            visualMinHeight = 128,
            visualMaxHeight = 2048,
            selectedWidth = 1280,
            selectedHeight = 800;
    /**
     * aspectRatio is width over height; any value below 1, such as the default -1, means unlocked,
     * while 1 or more ties height to width. widthPosition and heightPosition are the selection's
     * extent in view pixels, measured from the content rectangle's left and bottom edges.
     */
    private float aspectRatio = -1,
                    widthPosition,
                    heightPosition;
    /**
     * Widths a drag snaps to when it ends up within 8 pixels of one of them.
     */
    private static final int[] PRESET_SIZES = { 1024, 1280, 1920, 2048 };
    /**
     * Set on ACTION_DOWN over a handle and cleared on ACTION_UP or ACTION_CANCEL; only one is set
     * per gesture, so ACTION_MOVE updates one dimension at a time.
     */
    private boolean draggingHeight = false,
                    draggingWidth = false;
    private PointF touchPoint = new PointF();
    private ObjectAnimator handleAnimator;
    /**
     * Opacity of the height handle, 1 when unlocked and 0 when locked, animated by ObjectAnimator
     * through setHandleAlpha and getHandleAlpha, which it finds by the property name.
     */
    private float handleAlpha = 1;

    private Paint paint = new Paint();
    /**
     * Filled in onAttachedToWindow; dpToPx scales by its density, so dp-based sizes depend on the
     * view being attached first.
     */
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Reused both as the height handle hit box and invalidation area and as scratch space for the
     * width handle hit test, so after a touch it may hold the width handle box.
     */
    private Rect handleRect = new Rect();
    /**
     * Drawing area inside the padding and handle margins, set in onSizeChanged; every handle and
     * selection position is relative to it.
     */
    private RectF contentRect = new RectF();

    public ImageSizeSelectorView(Context context) {
        super(context);
        initDrawables();
    }

    public ImageSizeSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawables();
    }

    public ImageSizeSelectorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDrawables();
    }

    /** Set size change listener
     *
     * @param listener instance
     */
    public void setOnSizeChangeListener(SizeChangeListener listener)
    {
        sizeChangeListener = listener;
    }

    /**
     * On ACTION_DOWN the height handle is tested first and only while the ratio is unlocked,
     * because a locked height follows width; the width handle is tested next, and touches that
     * miss both go to View's default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = true;
        boolean isRatioLocked = aspectRatio >= 1;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!isRatioLocked
                    && computeHandleRect(handleRect).contains((int) event.getX(), (int) event.getY())) {
                draggingHeight = true;
                touchPoint.x = event.getX();
                touchPoint.y = event.getY();
            } else {
                // Overwrites handleRect with the width handle box: a 19dp by 16dp strip at the
                // bottom edge starting 7dp left of the selection's right edge, then enlarged by
                // 16dp on every side so it is easier to hit.
                Rect widthHandle = handleRect != null ? handleRect : new Rect();
                widthHandle.left = (int) (contentRect.left + widthPosition - dpToPx(7));
                widthHandle.top = (int) (getHeight() - dpToPx(16));
                widthHandle.right = (int) (widthHandle.left + dpToPx(19));
                widthHandle.bottom = (int) getHeight();
                widthHandle.inset((int) -dpToPx(16), (int) -dpToPx(16));

                if (widthHandle.contains((int) event.getX(), (int) event.getY())) {
                    draggingWidth = true;
                    touchPoint.x = event.getX();
                    touchPoint.y = event.getY();
                } else {
                    handled = super.onTouchEvent(event);
                }
            }
        } else if (MotionEvent.ACTION_MOVE == event.getAction()) {
            if (draggingHeight) {
                int previousHeight = selectedHeight;
                // Maps the distance from the content bottom to image pixels: with a 400px tall
                // content rectangle, a touch 100px above the bottom gives 100 * 2048 / 400 = 512,
                // which is then clamped to the height range.
                selectedHeight = (int) clamp(
                        (contentRect.bottom - event.getY()) * visualMaxHeight / contentRect.height(),
                        visualMinHeight,
                        visualMaxHeight);

                // Redraw and callback run only when the integer height really changes, so moves
                // within one image-pixel step send nothing.
                if (previousHeight != selectedHeight) {
                    updateHandlePositions();
                    invalidate();
                    sizeChangeListener.onHeightChanged(selectedHeight);
                }
            } else if (draggingWidth) {
                int previousWidth = selectedWidth,
                    previousHeight = selectedHeight;
                // When locked, the width floor is raised so that width / aspectRatio cannot fall
                // below visualMinHeight; with ratio 1.5 and min height 128 the floor is 192.
                float minWidth = Math.max(
                        isRatioLocked ? visualMinHeight * aspectRatio : visualMinWidth,
                        visualMinWidth);
                selectedWidth = (int) clamp(
                        (event.getX() - contentRect.left) * visualMaxWidth / contentRect.width(),
                        minWidth,
                        visualMaxWidth);

                if (selectedWidth < visualMinWidth) selectedWidth = visualMinWidth;
                else if (selectedWidth > visualMaxWidth) selectedWidth = visualMaxWidth;

                // Snapping follows clamping: a width of 1275 becomes 1280, while 1271, which is 9
                // away, is kept.
                selectedWidth = snapToPreset(selectedWidth, PRESET_SIZES);

                if (isRatioLocked) {
                    // Locked height follows the new width, e.g. 1920 / 1.6 = 1200, clamped to the
                    // height range.
                    selectedHeight = (int) clamp(selectedWidth / aspectRatio,
                            visualMinHeight,
                            visualMaxHeight);
                }

                if (previousWidth != selectedWidth || previousHeight != selectedHeight) {
                    updateHandlePositions();
                    invalidate();
                    // Width is reported before height, and each callback fires only for the
                    // dimension that changed.
                    if (previousWidth != selectedWidth) sizeChangeListener.onWidthChanged(selectedWidth);
                    if (previousHeight != selectedHeight) sizeChangeListener.onHeightChanged(selectedHeight);
                }
            } else {
                handled = super.onTouchEvent(event);
            }
        } else if ((MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction())
                && (draggingHeight || draggingWidth)) {
            // Clearing both flags makes later ACTION_MOVE events without a new ACTION_DOWN on a
            // handle fall through to default handling.
            draggingHeight = false;
            draggingWidth = false;
        } else {
            handled = super.onTouchEvent(event);
        }

        return handled;
    }

    /**
     * Called by the fade animator started in setAspectRatio; only the area computeHandleRect
     * returns around the current height handle is redrawn.
     */
    public void setHandleAlpha(float alpha)
    {
        handleAlpha = alpha;
        invalidate(computeHandleRect(handleRect));
    }

    public float getHandleAlpha() { return handleAlpha; }

    /** Set maximal width and height selectable in the UI.
     * @param maxWidth maximal width selectable
     * @param maxHeight maximal height selectable
     */
    public final void setSizeRange(int maxWidth, int maxHeight)
    {
        // Only stores the maxima; pixel positions pick them up at the next updateHandlePositions
        // call, and the current selection is not clamped here.
        visualMaxWidth = maxWidth;
        visualMaxHeight = maxHeight;
    }

    /** Set selected size of the view. This also unlocks the aspect ratio.
     * @param width selected width
     * @param height selected height
     */
    public final void setSelectedSize(int width, int height)
    {
        // The ratio is unlocked by assigning the field directly, so unlike setAspectRatio no
        // handle fade is started.
        aspectRatio = -1;
        selectedWidth = width;
        selectedHeight = height;
        updateHandlePositions();
        invalidate();
    }

    /** Set selected width of the view. The height is also
     * adjusted if locked aspect ratio is set, otherwise
     * unchanged. Use this method for programmatic changes to
     * the view only, since this method doesn't produce callbacks
     * @param width new width
     * @return true if success
     */
    public final boolean setSelectedWidth(int width)
    {
        boolean handled = true;

        // The range is checked even when the width is unchanged, so the return value always tells
        // whether width lies within the visual range.
        if (selectedWidth != width)
        {
            if (width < visualMinWidth || width > visualMaxWidth) {
                handled = false;
            } else {
                boolean isRatioLocked = aspectRatio >= 1;
                if (isRatioLocked) {
                    // The derived height is checked before anything is stored, so a failing locked
                    // width leaves both sizes as they were; e.g. ratio 2 and width 200 give height
                    // 100, under the default minimum of 128, and return false.
                    int height = (int) (width / aspectRatio);
                    if (height < visualMinHeight || height > visualMaxHeight) {
                        return false;
                    }
                    selectedHeight = height;
                }

                selectedWidth = width;
                updateHandlePositions();
                invalidate();
            }
        }
        else {
            if (width < visualMinWidth || width > visualMaxWidth) {
                handled = false;
            }
        }

        return handled;
    }

    public int getSelectedWidth() {
        return selectedWidth;
    }

    /** Set selected height of the view. This will unlock
     * aspect ratio in case it was locked. Use this method for
     * programmatic change of the height only.
     * @param height new height to set
     * @return true if success
     */
    public final boolean setSelectedHeight(int height)
    {
        boolean handled = true;

        if (selectedHeight != height)
        {
            if (height < visualMinHeight || height > visualMaxHeight) {
                handled = false;
            } else {
                selectedHeight = height;
                // setting height explicitly will unlock aspect ratio
                setAspectRatio(-1);
                updateHandlePositions();
                invalidate();
            }
        }
        else {
            if (height < visualMinHeight || height > visualMaxHeight) {
                handled = false;
            }
        }

        return handled;
    }

    public int getSelectedHeight() {
        return selectedHeight;
    }

    /**
     * Only changes that involve a locked ratio are applied; a change between two values below 1
     * leaves the field as it was. Crossing between locked and unlocked animates handleAlpha toward
     * 0 or 1 over a time proportional to the distance left, e.g. locking from alpha 0.5 takes 100
     * ms and from 1 takes 200 ms.
     */
    public void setAspectRatio(float aspectRatio) {
        if (this.aspectRatio != aspectRatio)
        {
            boolean wasRatioLocked = this.aspectRatio >= 1,
                    isRatioLocked = aspectRatio >= 1;

            if (wasRatioLocked || isRatioLocked) {
                this.aspectRatio = aspectRatio;

                if (wasRatioLocked != isRatioLocked) {
                    // Cancelling first keeps an earlier fade from overwriting handleAlpha after
                    // the new one starts.
                    if (handleAnimator != null) handleAnimator.cancel();
                    handleAnimator = ObjectAnimator.ofFloat(this, "handleAlpha", new float[] {
                            handleAlpha, isRatioLocked ? 0 : 1 });
                    handleAnimator.setDuration((long) ((isRatioLocked ? handleAlpha : 1.0 - handleAlpha) * 200.0));
                    handleAnimator.start();
                }
                if (isRatioLocked) {
                    // Locking derives height from width: width 1280 with ratio 1.6 gives 800. If
                    // that drops below the minimum, height is raised and width recomputed: width
                    // 128 with ratio 2 gives 64, so height becomes 128 and width 256. Maximum
                    // limits are not applied here.
                    selectedHeight = (int) (selectedWidth / this.aspectRatio);
                    if (selectedHeight < visualMinHeight) {
                        selectedHeight = visualMinHeight;
                        selectedWidth = (int) (selectedHeight * this.aspectRatio);
                    }

                    updateHandlePositions();
                }

                invalidate();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Margins leave room for handles drawn outside the content: 16dp left and bottom and 19dp
        // right and top, on top of the padding.
        float leftOffset = getPaddingLeft() + dpToPx(16),
                rightOffset = getPaddingRight() + dpToPx(19),
                topOffset = getPaddingTop() + dpToPx(19),
                bottomOffset = getPaddingBottom() + dpToPx(16);
        contentRect.left = leftOffset;
        contentRect.top = topOffset;
        contentRect.right = w - rightOffset;
        contentRect.bottom = h - bottomOffset;
        updateHandlePositions();
    }

    /**
     * Shrinks the larger measured side to the smaller one so the view is square; e.g. 600 by 400
     * becomes 400 by 400.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = getMeasuredWidth(),
                measuredHeight = getMeasuredHeight();

        if (measuredWidth < measuredHeight) {
            setMeasuredDimension(getMeasuredWidthAndState(), MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY));
        } else if (measuredWidth > measuredHeight) {
            setMeasuredDimension(MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY), getMeasuredHeightAndState());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn back to front: grey content background, white selection anchored at the
        // bottom-left, frame, width handle, the two cross-faded height handle images, then the
        // corner piece at the selection's top-right.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(255, 221, 221, 221));
        canvas.drawRect(contentRect, paint);
        paint.setColor(Color.argb(255, 255, 255, 255));
        canvas.drawRect(contentRect.left, contentRect.bottom - heightPosition,
                        contentRect.left + widthPosition, contentRect.bottom, paint);
        frameDrawable.setBounds((int) contentRect.left, (int) contentRect.top,
                (int) contentRect.right, (int) contentRect.bottom);
        frameDrawable.draw(canvas);
        int right = (int) (contentRect.left + widthPosition - dpToPx(7)),
            bottom = (int) (contentRect.bottom - heightPosition + dpToPx(7));
        handleTopRight.setBounds(right,
                (int) (contentRect.bottom - heightPosition),
                right + handleTopRight.getIntrinsicWidth(),
                getHeight());
        handleTopRight.setAlpha(255);
        handleTopRight.draw(canvas);
        handleBottomLeft.setBounds(0, bottom - handleBottomRight.getIntrinsicHeight(),
                (int) (contentRect.left + widthPosition), bottom);
        // The two height handle images share bounds and cross-fade: at handleAlpha 1 only the
        // bottom-right one shows, at 0 only the bottom-left one.
        handleBottomLeft.setAlpha((int) ((1 - handleAlpha) * 255));
        handleBottomRight.setBounds(0, bottom - handleBottomRight.getIntrinsicHeight(),
                (int) (contentRect.left + widthPosition), bottom);
        handleBottomRight.setAlpha((int) (handleAlpha * 255));
        handleBottomLeft.draw(canvas);
        handleBottomRight.draw(canvas);
        handleCorner.setBounds(
                (int) (contentRect.left + widthPosition),
                (int) (contentRect.bottom - heightPosition - handleCorner.getIntrinsicHeight() + dpToPx(1.5f)),
                (int) (contentRect.left + widthPosition + handleCorner.getIntrinsicWidth() - dpToPx(1.5f)),
                (int) (contentRect.bottom - heightPosition));
        handleCorner.draw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isInEditMode()) {
            // The layout preview has no window manager metrics, so dp values are taken as pixels
            // there.
            displayMetrics.density = 1;
        } else {
            ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getMetrics(displayMetrics);
        }
    }

    private void initDrawables()
    {
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        handleBottomLeft = getResources().getDrawable(R.drawable.size_img_bottom_left_handle);
        handleBottomRight = getResources().getDrawable(R.drawable.size_img_bottom_right_handle);
        handleTopRight = getResources().getDrawable(R.drawable.size_img_right_handle);
        handleCorner = getResources().getDrawable(R.drawable.size_img_hypotenuse);
        frameDrawable = getResources().getDrawable(R.drawable.size_img_frame_border);
    }

    private float dpToPx(float dp) {
        return displayMetrics.density * dp;
    }

    private void updateHandlePositions()
    {
        // Scales image pixels to view pixels: a selected width of 1280 with a 400px content width
        // and max 2048 gives 250px.
        widthPosition = selectedWidth * contentRect.width() / visualMaxWidth;
        heightPosition = selectedHeight * contentRect.height() / visualMaxHeight;
    }

    private static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    private static int snapToPreset(int value, int[] presets)
    {
        // Takes the first preset within 8 of the value in array order; a value farther from every
        // preset comes back unchanged.
        int result = value;

        for (int p : presets) {
            if (Math.abs(p - value) < 9) {
                result = p;
                break;
            }
        }

        return result;
    }

    /**
     * Builds the height handle hit box in the given rect, or a new one for null: a 16dp wide
     * column at the left edge from 19dp above to 7dp below the selection's top, then grown by 16dp
     * on every side.
     */
    private Rect computeHandleRect(Rect rect) {
        if (rect == null) rect = new Rect();
        rect.left = 0;
        rect.top = (int) (contentRect.bottom - heightPosition - dpToPx(19));
        rect.right = (int) (dpToPx(16));
        rect.bottom = (int) (contentRect.bottom - heightPosition + dpToPx(7));
        rect.inset((int) -dpToPx(16), (int) -dpToPx(16));
        return rect;
    }
}
