/*
 * Runnable that holds a context, ad unit id, request and callback, and when run builds a
 * RewardedAdImpl for the context and unit id, then asks it to load with the request's params and
 * the callback. An IllegalStateException from construction or loading is caught and passed to
 * ErrorLogger with the tag "InterstitialAd.load", so it never leaves run.
 */
package ads.interstitial;

import app.ads.client.ErrorLogger;
import app.ads.client.RewardedAdImpl;

import android.content.Context;

import com.google.ads.mediation.c_2;

import ads.AdRequest;

public final class InterstitialLoadTask implements Runnable {

  public final Context context;

  public final String adUnitId;

  public final AdRequest request;

  public final c_2 callback;

  public InterstitialLoadTask(
      final Context context,
      final String adUnitId,
      final AdRequest adRequest,
      final c_2 callback) {
    this.context = context;
    this.adUnitId = adUnitId;
    request = adRequest;
    this.callback = callback;
  }

  @Override
  public final void run() {
    final Context ctx = context;
    final String unitId = adUnitId;
    final AdRequest adRequest = request;
    final c_2 listener = callback;

    try {
      new RewardedAdImpl(ctx, unitId).loadAd(adRequest.params, listener);
    } catch (IllegalStateException e) {
      ErrorLogger.getInstance(ctx).log(e, "InterstitialAd.load");
    }
  }
}
