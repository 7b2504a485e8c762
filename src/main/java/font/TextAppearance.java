package font;

import static androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;

import androidx.annotation.FontRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.StyleRes;
import androidx.annotation.VisibleForTesting;
import androidx.core.content.res.ResourcesCompat;

import styles.Styleable;

/**
 * Represents a text appearance, as may be defined by a style resource.
 *
 */
@RestrictTo(LIBRARY_GROUP)
public final class TextAppearance {
  private static final String TAG = "TextAppearance";
  /** Resource id of specific typeface or 0 if unspecified. */
  @FontRes public final int fontId;
  /** Px size of the text, or 0 if unspecified. */
  public float textSize;
  @Nullable public final ColorStateList textColor;
  @Nullable public final String fontFamily;
  /** Constant for normal, bold and italic. */
  public final int textStyle;
  /** Constant for normal, sans, serif and monospace. */
  public final int fontFamilyType;
  /** Color of shadow or null for no shadow. */
  @Nullable public final ColorStateList shadowColor;
  /** Horizontal offset of shadow. */
  public final float shadowDx;
  /** Vertical offset of shadow. */
  public final float shadowDy;
  /** Radius of shadow effect. */
  public final float shadowRadius;
  /** True if {@link #letterSpacing} is set in the style and should be applied. */
  public final boolean hasLetterSpacing;
  /** Amount to apply spacing between each letter. */
  public final float letterSpacing;
  /** Is the font loaded. */
  public boolean fontLoaded = false;
  public Typeface typeface;

  /**
   * Loads the text appearance from the specified context and style resource.
   *
   * @param context a context that can access application assets
   * @param styleResId the style resource to load
   */
  public TextAppearance(@NonNull Context context, @StyleRes int styleResId) {
    // Each TypedArray is recycled before the variable is reused, and no field reads it afterwards.
    TypedArray a = context.obtainStyledAttributes(styleResId, Styleable.textAppearanceAttrs);
    textSize = a.getDimension(0, 0);
    textColor = TypedArrayHelper.getColorStateList(context, a,
        3);
    TypedArrayHelper.getColorStateList(
        context, a, 4);
    TypedArrayHelper.getColorStateList(
        context, a, 5);
    textStyle = a.getInt(2, Typeface.NORMAL);
    // The default 1 maps to SANS_SERIF in updateTypeface.
    fontFamilyType =
        a.getInt(
            1,
            1);
    // Index 12 takes precedence over index 10 when it has a value.
    int fontFamilyResId =
        a.hasValue(12)
            ? 12
            : 10;
    // The resource id and the family name both come from the same attribute.
    fontId = a.getResourceId(fontFamilyResId, 0);
    fontFamily = a.getString(fontFamilyResId);
    a.getBoolean(14, false);
    shadowColor = TypedArrayHelper.getColorStateList(
        context, a, 6);
    shadowDx = a.getFloat(7, 0);
    shadowDy = a.getFloat(8, 0);
    shadowRadius = a.getFloat(9, 0);
    a.recycle();

    a = context.obtainStyledAttributes(styleResId, Styleable.letterSpacingAttrs);
    // Letter spacing is applied to the paint only when present, so a style without it keeps the
    // paint's current spacing.
    hasLetterSpacing = a.hasValue(0);

    letterSpacing = a.getFloat(0, 0);
    a.recycle();
  }

  /**
   * Sets the {@link Typeface} for this text appearance from the font family name or the font
   * family type, if one isn't already set.
   */
  public final void updateTypeface() {
    // The family name is tried first, then the family type. An already set typeface is never
    // replaced.
    if (typeface == null && fontFamily != null) {
      typeface = Typeface.create(fontFamily, textStyle);
    }

    if (typeface == null) {
      switch (fontFamilyType) {
        case 1:
          typeface = Typeface.SANS_SERIF;
          break;
        case 2:
          typeface = Typeface.SERIF;
          break;
        case 3:
          typeface = Typeface.MONOSPACE;
          break;
        default:
          typeface = Typeface.DEFAULT;
          break;
      }

      // Puts textStyle onto the generic family chosen above.
      typeface = Typeface.create(typeface, textStyle);
    }
  }

  /** Returns a Typeface object for this {@link TextAppearance}, loading it synchronously. */
  @VisibleForTesting
  @NonNull
  public final Typeface getFont(@NonNull Context context) {
    // Results are cached. fontLoaded is set even after a failed load, so the load is never
    // retried.
    if (fontLoaded) {
      return typeface;
    }
    // A restricted context skips resource loading and goes straight to the fallback.
    if (!context.isRestricted()) {
      try {
        typeface = ResourcesCompat.a(context, fontId);
        if (typeface != null) {
          typeface = Typeface.create(typeface, textStyle);
        }
      } catch (UnsupportedOperationException | Resources.NotFoundException e) {
        // Ignored; the fallback typeface is used below.
      } catch (Exception e) {
        Log.d(TAG, "Error loading font " + fontFamily, e);
      }
    }
    // Guarantees a non-null typeface even when loading failed or returned null.
    updateTypeface();
    fontLoaded = true;
    return typeface;
  }

  /**
   * Resolves the font for this {@link TextAppearance} and reports it to the given callback,
   * asynchronously if it is not available yet.
   */
  public final void fetchFont(@NonNull final Context context, @NonNull FontRequestCallback callback) {
    // Either branch leaves a usable typeface set before any callback runs.
    if (isFontResourceAvailable(context)) {
      getFont(context);
    } else {
      updateTypeface();
    }
    // With no font resource there is nothing to fetch, so the fallback is reported synchronously.
    if (fontId == 0) {
      fontLoaded = true;
    }
    if (fontLoaded) {
      callback.onFontFetched(typeface, /* fontResolvedSynchronously= */ true);
      return;
    }

    // Past this point, typeface holds the fallback until onFontRetrieved replaces it.
    try {
      ResourcesCompat.FontCallback resCallback = new ResourcesCompat.FontCallback() {
        @Override
        public final void onFontRetrieved(@NonNull Typeface typeface) {
          TextAppearance self = TextAppearance.this;
          self.typeface = Typeface.create(typeface, self.textStyle);
          // Marking loaded stops getFont from loading again.
          self.fontLoaded = true;
          callback.onFontFetched(self.typeface, /* fontResolvedSynchronously= */ false);
        }

        @Override
        public final void onFontRetrievalFailed(int reason) {
          // On failure the fallback typeface stays in place and fontLoaded blocks retries.
          TextAppearance.this.fontLoaded = true;
          callback.onFailed(reason);
        }
      };
      // A restricted context fails through the same callback path with reason -4.
      if (context.isRestricted()) {
        resCallback.a(-4);
      } else {
        ResourcesCompat.b(context, fontId, new TypedValue(), Typeface.NORMAL, resCallback,
            false, false);
      }
    } catch (Resources.NotFoundException e) {
      // Every failure path marks the font loaded before reporting, matching the async failure.
      fontLoaded = true;
      callback.onFailed(1);
    } catch (Exception e) {
      Log.d(TAG, "Error loading font " + fontFamily, e);
      fontLoaded = true;
      callback.onFailed(-3);
    }
  }

  /**
   * False when fontId is 0 or the context is restricted. Otherwise true only if ResourcesCompat.b
   * returns a typeface when given no callback.
   */
  public final boolean isFontResourceAvailable(Context context) {
    Typeface typeface = null;
    if (fontId != 0 && !context.isRestricted()) {
      typeface = ResourcesCompat.b(context,
          fontId, new TypedValue(),
          Typeface.NORMAL,
          /* resCallback= */ null,
          false,
          true);
    }
    return typeface != null;
  }

  /** Applies {@link TextAppearance} to the given {@link TextPaint}. */
  public final void applyTextAppearance(@NonNull Context context, @NonNull TextPaint textPaint, @NonNull FontRequestCallback callback) {
    applyFont(context, textPaint, callback);
    ColorStateList textColor = this.textColor;
    // The colour is chosen for the paint's drawableState. With no textColor, black is used.
    textPaint.setColor(textColor != null
            ? textColor.getColorForState(textPaint.drawableState, textColor.getDefaultColor()) : Color.BLACK);
    ColorStateList shadowColor = this.shadowColor;
    int shadowColorValue = shadowColor != null
            ? shadowColor.getColorForState(textPaint.drawableState, shadowColor.getDefaultColor()) : Color.TRANSPARENT;
    textPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColorValue);
  }

  /**
   * Applies {@link #getFont} to the given {@link TextPaint}.
   *
   * <p><strong>Note:</strong> calls the specified {@link FontRequestCallback} when the custom font
   * has finished loading.
   */
  public final void applyFont(@NonNull Context context, @NonNull TextPaint textPaint, @NonNull FontRequestCallback callback) {
    // When the font is not available yet, the fallback is applied at once so the paint is usable.
    // PaintFontCallback applies the real font later, and may do so synchronously.
    if (isFontResourceAvailable(context)) {
      applyTypefaceToPaint(textPaint, getFont(context));
    } else {
      updateTypeface();
      applyTypefaceToPaint(textPaint, typeface);
      fetchFont(context, new PaintFontCallback(this, textPaint, callback));
    }
  }

  public final void applyTypefaceToPaint(@NonNull TextPaint textPaint, @NonNull Typeface typeface) {
    textPaint.setTypeface(typeface);
    // Style bits the typeface cannot supply are faked on the paint. For example, textStyle
    // BOLD_ITALIC (3) on a BOLD (1) typeface gives 3 & ~1 = 2, so the skew is -0.25 and there is
    // no fake bold.
    int fake = textStyle & ~ typeface.getStyle();
    textPaint.setFakeBoldText((fake & 1) != 0);
    textPaint.setTextSkewX((fake & 2) != 0 ? -0.25f : 0f);
    // The size is reapplied with every typeface, so a late font also restores textSize.
    textPaint.setTextSize(textSize);
    if (hasLetterSpacing) textPaint.setLetterSpacing(letterSpacing);
  }
}
