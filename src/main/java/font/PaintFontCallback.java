/*
 * Wraps another FontRequestCallback so a fetched typeface is first applied to a TextPaint using
 * the TextAppearance's size, fake style and spacing rules, then forwarded; failures pass straight
 * through.
 */
package font;

import android.graphics.Typeface;
import android.text.TextPaint;

import androidx.annotation.NonNull;

public final class PaintFontCallback extends FontRequestCallback {

  public final TextAppearance appearance;
  public final TextPaint paint;
  public final FontRequestCallback callback;

  public PaintFontCallback(
      TextAppearance textAppearance,
      TextPaint paint,
      FontRequestCallback callBack) {
    this.appearance = textAppearance;
    this.paint = paint;
    this.callback = callBack;
  }

  @Override
  public final void onFontFetched(@NonNull Typeface typeface, boolean fontResolvedSynchronously) {
    // Applying before forwarding lets the wrapped callback see the updated paint.
    appearance.applyTypefaceToPaint(paint, typeface);
    callback.onFontFetched(typeface, fontResolvedSynchronously);
  }

  @Override
  public final void onFailed(int reason) {callback.onFailed(reason);}
}
