/*
 * Radio button that can tint its button drawable from Material theme colors.
 * setUseMaterialThemeColors(true) builds a ColorStateList once, pairing the four enabled and
 * checked combinations in tintStates with colors layered over colorSurface, and applies it; false
 * clears the tint. onAttachedToWindow reapplies the theme tint when the flag is set and no tint is
 * present.
 */
package ui.tint;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;

public final class ThemeTintButton extends AppCompatRadioButton {
  /**
   * Order must match tintColors by index: enabled+checked, enabled+unchecked, disabled+checked,
   * disabled+unchecked; a negative attribute means that state is absent.
   */
  public static final int[][] tintStates =
      new int[][] {
        new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
        new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
        new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
        new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked}
      };

  @Nullable public ColorStateList tintList;

  public boolean useMaterialThemeColors;

  public ThemeTintButton(final Context context, @Nullable final AttributeSet attrs) {
    super(context, attrs);
  }

  private ColorStateList getMaterialThemeColorsTintList() {
    // Built on first use and reused on every later call.
    if (tintList == null) {
      final int[] tintColors = new int[4];
      final int colorControlActivated =
          MaterialColors.getColor(this, R.attr.colorControlActivated);
      final int colorOnSurface =
          MaterialColors.getColor(this, R.attr.colorOnSurface);
      final int colorSurface =
          MaterialColors.getColor(this, R.attr.colorSurface);
      // Checked uses the activated color at full strength; enabled unchecked uses on-surface at
      // 54%, and both disabled states use on-surface at 38%, each blended over the surface color.
      tintColors[0] = MaterialColors.layer(colorSurface, colorControlActivated, 1f);
      tintColors[1] = MaterialColors.layer(colorSurface, colorOnSurface, 0.54f);
      tintColors[2] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
      tintColors[3] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
      tintList = new ColorStateList(tintStates, tintColors);
    }
    return tintList;
  }

  @Override
  public final void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (useMaterialThemeColors) {
      // Applies the theme tint only when no tint is set yet, so a tint set elsewhere is kept.
      if (CompoundButtonCompat.getButtonTintList(this) == null) {
        setUseMaterialThemeColors(true);
      }
    }
  }

  public void setUseMaterialThemeColors(final boolean useMaterialThemeColors) {
    this.useMaterialThemeColors = useMaterialThemeColors;
    if (useMaterialThemeColors) {
      CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
    } else {
      CompoundButtonCompat.setButtonTintList(this, null);
    }
  }
}
