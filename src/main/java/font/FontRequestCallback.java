package font;

import static androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP;

import android.graphics.Typeface;

import androidx.annotation.RestrictTo;

@RestrictTo(LIBRARY_GROUP)
public abstract class FontRequestCallback {

  /**
   * TextAppearance passes true here when the font resolved synchronously, and false from the async
   * path.
   */
  public abstract void onFontFetched(Typeface typeface, boolean fromCache);

  /** Called when the font request fails for any reason. */
  public abstract void onFailed(int reason);
}
