/*
 * Helpers for ripple color state lists. One helper substitutes a transparent list for a missing
 * color and warns about a transparent default on older platform levels. The other checks a view
 * state set for enabled together with focused, pressed or hovered. The int arrays are prebuilt
 * state sets for lookups such as getColorForState.
 */
package ripple;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class RippleColorUtils {

  public static final int[] statePressed = new int[]{
      android.R.attr.state_pressed};
  public static final int[] stateSelectedPressed = new int[]{
      android.R.attr.state_selected, android.R.attr.state_pressed};
  public static final int[] stateSelected = new int[]{android.R.attr.state_selected};
  public static final int[] stateEnabledPressed = new int[]{
      android.R.attr.state_enabled, android.R.attr.state_pressed};
  @VisibleForTesting
  public static final String TAG = RippleColorUtils.class.getSimpleName();

  /**
   * Never returns null: a null input becomes ColorStateList.valueOf(0), one fully transparent
   * color for every state. The warning check passes 0 as the fallback, so a list with no
   * enabled-pressed match raises no warning.
   */
  @NonNull
  public static ColorStateList validateRippleColor(@Nullable final ColorStateList rippleColor) {
    if (rippleColor != null) {
      // Warn when the default color is transparent but the enabled-pressed color is not.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1
          && Color.alpha(rippleColor.getDefaultColor()) == 0
          && Color.alpha(rippleColor.getColorForState(stateEnabledPressed, 0)) != 0) {
        Log.w(
            TAG,
            "Use a non-transparent color for the default color "
                + "as it will be used to finish ripple animations.");
      }
      return rippleColor;
    } else {
      return ColorStateList.valueOf(0);
    }
  }

  /**
   * Scans the set once; for example, {enabled, pressed} gives true, while {pressed} alone or an
   * empty set gives false.
   */
  public static boolean hasEnabledAndInteractiveState(@NonNull int[] stateSet) {
    boolean enabled = false;
    boolean interactive = false;
    for (int state : stateSet) {
      if (state == android.R.attr.state_enabled) {
        enabled = true;
      } else if (state == android.R.attr.state_focused
          || state == android.R.attr.state_pressed
          || state == android.R.attr.state_hovered) {
        interactive = true;
      }
    }
    return enabled && interactive;
  }
}
