/*
 * Shows a garment editor. The item's base bitmap is drawn first, an ImageEditView child holds the
 * user's picture, and the overlay bitmap is drawn over that child. setCloth supplies both bitmaps
 * and the print rectangle. onMeasure and onLayout read that rectangle as if the base image were
 * 320 units wide and scale it to base-image pixels. onDraw and dispatchDraw both apply
 * fitCanvasToView, so the base, the child and the overlay share one scale and offset. Touches and
 * the image getters all pass straight to the child.
 */
package co.velvitro.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;

import co.velvitro.shared.model.CartItem;

public class TeeDesignView extends ViewGroup implements Redrawable  {
	private BitmapDrawable baseDrawable;
	private BitmapDrawable overlayDrawable;
	private ImageEditView imageView;
	protected RectF clothBounds;
	private Paint paint;
	private Rect boundsRect;
	private CartItem cloth;
		
	public TeeDesignView(Context context) {
		super(context);
		initView();
	}

	public TeeDesignView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public TeeDesignView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (clothBounds != null) {
            // clothBounds and baseDrawable are set together in setCloth, so the base is present
            // here. For a 640-pixel-wide base, widthScale is 2 and a bounds left of 80 puts the
            // child's left edge at 160.
            float widthScale = baseDrawable.getIntrinsicWidth() / 320f;
            // The child's frame is in base-image pixels, not view pixels. The canvas transform
            // from fitCanvasToView maps it to the screen when drawing.
            imageView.layout(
        			Math.round(clothBounds.left * widthScale), 
        			Math.round(clothBounds.top * widthScale),
        			Math.round(clothBounds.right * widthScale), 
        			Math.round(clothBounds.bottom * widthScale));
        }
    }
    
	private void initView() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		boundsRect = new Rect();
		// The child gets this view as its Redrawable, and redraw below just invalidates.
		imageView = new ImageEditView(getContext(), this);
		addView(imageView);
		// A ViewGroup skips onDraw by default, and the base image would never be drawn without
		// this.
		setWillNotDraw(false);
	}

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (baseDrawable != null) {
			// The child is measured at a fixed 145 by 206 units. With a 640-pixel base that is 290
			// by 412 pixels.
			float widthScale = baseDrawable.getIntrinsicWidth() / 320f;
			imageView.measure(
					MeasureSpec.makeMeasureSpec(Math.round(145f * widthScale), MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(Math.round(widthScale * 206f), MeasureSpec.EXACTLY));
		}
		// The default View measuring sets only this view's own size from the specs.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
		
    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setCloth has supplied both bitmaps.
        if (overlayDrawable != null && baseDrawable != null) { 
            canvas.save();
            // The canvas now works in base-image pixels, scaled to fill the content width.
            fitCanvasToView(canvas);
            
            int width = baseDrawable.getIntrinsicWidth();
            int height = baseDrawable.getIntrinsicHeight();
            
            // Draw the base image.
            baseDrawable.setBounds(0, 0, width, height);
            baseDrawable.draw(canvas);
            
            super.onDraw(canvas);
            canvas.restore();
        } 
    }
    
	@Override
    protected void dispatchDraw(Canvas canvas) {
        // dispatchDraw runs after onDraw, whose restore dropped the transform, so the same mapping
        // is applied again for the child and the overlay.
        canvas.save();
        fitCanvasToView(canvas);
        
        // Draw all the child views first.
        super.dispatchDraw(canvas);
        
        if (overlayDrawable != null) {
            // The overlay takes the child's frame, in base-image pixels, so it covers exactly the
            // print area.
            boundsRect.left = imageView.getLeft();
            boundsRect.top = imageView.getTop();
            boundsRect.right = imageView.getRight();
            boundsRect.bottom = imageView.getBottom();

	        overlayDrawable.setBounds(boundsRect);  

	        // Draw the overlay image
			overlayDrawable.draw(canvas);
        }
        
        canvas.restore();
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch goes to the child, wherever it lands, and the child's answer decides whether
		// the gesture stream continues.
		return imageView.onTouchEvent(event);
	}
	
	/**
	 * The scale is the content width over the base width, and the leftover height is split above
	 * and below. For a 480x800 view and a 640x800 base, the scale is 0.75, the drawn height is
	 * 600, and the translation is (0, 100). The translation comes before the scale, so it is in
	 * view pixels.
	 */
	private void fitCanvasToView(Canvas canvas) {
		if (baseDrawable != null) {
			int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
			int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
			
	        int width = baseDrawable.getIntrinsicWidth();
	        int height = baseDrawable.getIntrinsicHeight();
	        
	        // Scale the canvas to the view width and center the content
	        float scale = (float) viewWidth / width; 
	        canvas.translate((viewWidth - width * scale) / 2, (viewHeight - height * scale) / 2);
	        canvas.scale(scale, scale);
		}
	}

	@Override
	public final void redraw() {
		invalidate();
	}
 
	/**
	 * cloth must not be null. requestLayout makes onMeasure and onLayout recompute the child from
	 * the new bitmap width and bounds.
	 */
	public void setCloth(CartItem cloth) {
		this.cloth = cloth;
		baseDrawable = new BitmapDrawable(getResources(), cloth.getBaseImage());		
		overlayDrawable = new BitmapDrawable(getResources(), cloth.getOverlayImage());
		clothBounds = cloth.getImageBounds();

		baseDrawable.setGravity(Gravity.FILL);		
		baseDrawable.setFilterBitmap(true);
		baseDrawable.setAntiAlias(true);

		overlayDrawable.setGravity(Gravity.FILL);		
		overlayDrawable.setFilterBitmap(true);
		overlayDrawable.setAntiAlias(true);

		requestLayout();
		invalidate();
	}

	public final void resetImage() {
		imageView.reset();
		invalidate();
	}

	public void setImage(Bitmap image) {
		imageView.setImageBitmap(image);
		invalidate();
	}
	
	public float getScale() {
		return imageView.getScale();
	}
	
	/** Return the image's translation on the screen. */
	public float getImageTranslationX() {
		return imageView.getImageTranslationX();
	}

	public float getImageTranslationY() {
		return imageView.getImageTranslationY();
	}

	public float getImageRotation() {
		return imageView.getImageRotation();
	}
	
	/** Return the image's translation in the coordinates of the unscaled image in device pixels. */
	public float getImageScaledTranslationX() {
		return imageView.getImageScaledTranslationX();
	}
	
	public float getImageScaledTranslationY() {
		return imageView.getImageScaledTranslationY();
	}   
}
