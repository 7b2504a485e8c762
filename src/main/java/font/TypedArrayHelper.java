package font;

import static androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.StyleableRes;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.TintTypedArray;

@RestrictTo(LIBRARY_GROUP)
public final class TypedArrayHelper {

  /** Gets a {@link ColorStateList} from attributes. */
  @Nullable
  public static ColorStateList getColorStateList(
      @NonNull Context context, @NonNull TypedArray a, @StyleableRes int index) {
    // A resource id of 0 means the value is inline rather than a reference. It then falls through
    // to the array's own getter, as it does when AppCompatResources returns null.
    if (a.hasValue(index)) {
      int resourceId = a.getResourceId(index, 0);
      if (resourceId != 0) {
        ColorStateList value = AppCompatResources.getColorStateList(context, resourceId);
        if (value != null) {
          return value;
        }
      }
    }
    return a.getColorStateList(index);
  }

  /** Gets a {@link ColorStateList} from attributes. */
  @Nullable
  public static ColorStateList getColorStateList(
      @NonNull Context context, @NonNull TintTypedArray a, @StyleableRes int index) {

    // Reads from the wrapped TypedArray, but the fallback goes through the TintTypedArray
    // wrapper.
    TypedArray wrapped = a.getWrappedTypeArray();
    if (wrapped.hasValue(index)) {
      int resourceId = wrapped.getResourceId(index, 0);
      if (resourceId != 0) {
        ColorStateList value = AppCompatResources.getColorStateList(context, resourceId);
        if (value != null) {
          return value;
        }
      }
    }
    return a.getColorStateList(index);
  }

  /**
   * Gets a {@link Drawable} from attributes, resolving a referenced resource first and falling
   * back to {@link TypedArray#getDrawable(int)}.
   */
  @Nullable
  public static Drawable getDrawable(
      @NonNull Context context, @NonNull TypedArray a, @StyleableRes int index) {

    if (a.hasValue(index)) {
      int resourceId = a.getResourceId(index, 0);
      if (resourceId != 0) {
        Drawable value = AppCompatResources.getDrawable(context, resourceId);
        if (value != null) {
          return value;
        }
      }
    }
    // Returns null when the attribute is absent.
    return a.getDrawable(index);
  }

  /** Returns true if the font scale of the configuration is at least 1.3. */
  public static boolean isLargeFontScale(@NonNull Context context) {
    float fontScale = context.getResources().getConfiguration().fontScale;
    // For example, a scale of 1.3 gives true and 1.15 gives false.
    return fontScale >= 1.3f;
  }
}
