/*
 * Abstract base whose subclasses receive dismissal, failure with an error that may be null, and
 * mute-state notifications.
 */
package ads.interstitial;

import androidx.annotation.Nullable;

import com.google.ads.mediation.d_2;

/** Abstract callback for ad events. */
public abstract class AdCallback {
  public abstract void onAdDismissed();

  public abstract void onAdFailed(@Nullable d_2 adError);

  public abstract void setMuted(boolean isMuted);
}
