package font;

import static androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP;

import android.graphics.Typeface;

import androidx.annotation.RestrictTo;

import textlayout.HelperHolder;
import textlayout.TextLayoutHelper;

/**
 * Applies the fetched typeface, or the fallback typeface on failure, to the helper of
 * {@link HelperHolder} unless this callback has been cancelled.
 */
@RestrictTo(LIBRARY_GROUP)
public final class ResourcesFontCallback extends FontRequestCallback {
  /**
   * Once set, both callbacks return at once and leave the helper untouched.
   */
  public boolean cancelled;
  public final Typeface typeface;
  public final HelperHolder holder;

  /**
   * typeface is the fallback that onFailed applies, whatever the failure reason.
   */
  public ResourcesFontCallback(HelperHolder holder, Typeface typeface) {
    this.typeface = typeface;
    this.holder = holder;
  }

  @Override
  public final void onFailed(int reason) {
    if (cancelled) return;

    TextLayoutHelper helper = holder.helper;
    // If the helper's pending callback is this one, this also stops any later delivery to it.
    ResourcesFontCallback current = helper.fontCallback; // Cancel the pending callback of the helper.
    if (current != null) current.cancelled = true;

    // Identity check, so an unchanged typeface causes no refresh.
    if (helper.currentTypeface != typeface) {
      helper.currentTypeface = typeface;
      helper.refresh();
    }
  }

  @Override
  public final void onFontFetched(Typeface typeface, boolean fromCache) {
    if (cancelled) return;

    TextLayoutHelper helper = holder.helper;
    ResourcesFontCallback current = helper.fontCallback; // Cancel the pending callback of the helper.
    if (current != null) current.cancelled = true;

    // The fetched typeface is applied, not the fallback stored in the field.
    if (helper.currentTypeface != typeface) {
      helper.currentTypeface = typeface;
      helper.refresh();
    }
  }
}
