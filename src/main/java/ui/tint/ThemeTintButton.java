package ui.tint;

import compat.TintHelper;
import color.MaterialColors;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import widget.BaseCompoundButton;

public final class ThemeTintButton extends BaseCompoundButton {
  /**
   * The order must match the colour array in getMaterialThemeColorsTintList: enabled+checked,
   * enabled+unchecked, disabled+checked, disabled+unchecked.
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

  /**
   * Built once and cached in tintList, so later calls return the same list even if the theme
   * changes.
   */
  private ColorStateList getMaterialThemeColorsTintList() {
    if (tintList == null) {
      final int[] tintColors = new int[4];
      final int colorControlActivated =
          MaterialColors.resolveThemeColor(this, R.attr.colorControlActivated);
      final int colorOnSurface =
          MaterialColors.resolveThemeColor(this, R.attr.colorOnSurface);
      final int colorSurface =
          MaterialColors.resolveThemeColor(this, R.attr.colorSurface);
      tintColors[0] = MaterialColors.blendColors(1f, colorSurface, colorControlActivated);
      tintColors[1] = MaterialColors.blendColors(0.54f, colorSurface, colorOnSurface);
      // Both disabled states use the same 0.38 blend, so checked and unchecked look alike when
      // disabled.
      tintColors[2] = MaterialColors.blendColors(0.38f, colorSurface, colorOnSurface);
      tintColors[3] = MaterialColors.blendColors(0.38f, colorSurface, colorOnSurface);
      tintList = new ColorStateList(tintStates, tintColors);
    }
    return tintList;
  }

  @Override
  public final void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (useMaterialThemeColors) {
      // Reapplies the theme tint only when no tint list is set, so a tint set elsewhere is kept.
      if (TintHelper.getTintList(this) == null) {
        setUseMaterialThemeColors(true);
      }
    }
  }

  public void setUseMaterialThemeColors(final boolean useMaterialThemeColors) {
    this.useMaterialThemeColors = useMaterialThemeColors;
    if (useMaterialThemeColors) {
      TintHelper.setTintList(this, getMaterialThemeColorsTintList());
    } else {
      TintHelper.setTintList(this, null);
    }
  }
}
