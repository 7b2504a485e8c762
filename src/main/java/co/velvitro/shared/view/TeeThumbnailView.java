/*
 * Draws a static preview of a garment. The base bitmap, the user's image placed in the print
 * rectangle and the overlay are combined in an offscreen bitmap the size of the base. That bitmap
 * is then scaled to the view width and centred vertically. setCloth and setImage supply the
 * inputs, and drawing waits until both have been called.
 */
package co.velvitro.shared.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import co.velvitro.shared.model.CartItem;

public class TeeThumbnailView extends View {
	private CartItem cloth;
    private BitmapDrawable imageDrawable;
	private BitmapDrawable overlayDrawable;
	private BitmapDrawable baseDrawable;
	protected RectF clothBounds;
	private Paint paint;
	private Bitmap offscreenBitmap;
	
	public TeeThumbnailView(Context context) {
		super(context);
		initPaint();
	}

	public TeeThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public TeeThumbnailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}
	
	private void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// This returns early until both setCloth and setImage have run.
		if (overlayDrawable == null || imageDrawable == null 
				|| baseDrawable == null || imageDrawable == null || cloth == null)
			return;
		
		// The offscreen bitmap is reallocated only when the base size changes. Otherwise it is
		// cleared to transparent, so the previous composition doesn't show through.
		if (offscreenBitmap == null
				|| offscreenBitmap.getWidth() != baseDrawable.getIntrinsicWidth()
				|| offscreenBitmap.getHeight() != baseDrawable.getIntrinsicHeight()) {
			offscreenBitmap = Bitmap.createBitmap(
					baseDrawable.getIntrinsicWidth(), 
					baseDrawable.getIntrinsicHeight(), 
					Bitmap.Config.ARGB_8888);
		} else {
			offscreenBitmap.eraseColor(0);
		}
		
		// These settings are applied on every draw because setCloth and setImage create fresh
		// drawables without them.
		baseDrawable.setFilterBitmap(true);
		overlayDrawable.setFilterBitmap(true);
		imageDrawable.setFilterBitmap(true);
		baseDrawable.setAntiAlias(true);
		baseDrawable.setGravity(Gravity.FILL);
		overlayDrawable.setAntiAlias(true);
		overlayDrawable.setGravity(Gravity.FILL);
		imageDrawable.setAntiAlias(true);
		imageDrawable.setGravity(Gravity.FILL);
		
		canvas.save();
		
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        
        float scale = (float) width / baseDrawable.getIntrinsicWidth(); 
        // The print rectangle uses the same 320-unit width as the design view. For a 640-pixel
        // base, each bound is doubled.
        float widthScale = baseDrawable.getIntrinsicWidth() / 320f;
	        
        // A fresh Canvas wraps the reused bitmap on each draw.
        Canvas offscreenCanvas = new Canvas(offscreenBitmap);
                
        // Draw the base image.
        baseDrawable.setBounds(0, 0, baseDrawable.getIntrinsicWidth(), baseDrawable.getIntrinsicHeight());  
        baseDrawable.draw(offscreenCanvas);

        // Draw the selected image.
        imageDrawable.setBounds(
        		Math.round(clothBounds.left * widthScale), 
    			Math.round(clothBounds.top * widthScale),
    			Math.round(clothBounds.right * widthScale), 
    			Math.round(clothBounds.bottom * widthScale));  
        imageDrawable.draw(offscreenCanvas);

        // Draw the overlay image.
        overlayDrawable.setBounds(imageDrawable.getBounds());  
        // The overlay reuses the image's bounds, so it frames exactly the placed picture.
        overlayDrawable.draw(offscreenCanvas);

        // Center the composed bitmap and scale it to the view width
        canvas.translate((width - offscreenBitmap.getWidth() * scale) / 2, (getHeight() - offscreenBitmap.getHeight() * scale) / 2);
        // For a 200-pixel-wide view and a 640-pixel base, the scale is 0.3125.
        canvas.scale(scale, scale);
        canvas.drawBitmap(offscreenBitmap, 0, 0, paint);
        
        canvas.restore();
	}
	
	public void setCloth(CartItem cloth) {
		this.cloth = cloth;
		baseDrawable = new BitmapDrawable(getResources(), cloth.getBaseImage());		
		overlayDrawable = new BitmapDrawable(getResources(), cloth.getOverlayImage());
		clothBounds = cloth.getImageBounds();
		requestLayout();
		invalidate();
	}

	public void setImage(Bitmap image) {
		imageDrawable = new BitmapDrawable(getResources(), image);
		invalidate();
	}
}
