/*
 * Runs one of two background jobs chosen by kind: redeeming a coupon code against the entitlements
 * service, or posting a delayed task on the main looper. For redemption, payload is the
 * IabUnlockProvider and argument is the code. A successful response goes to the provider's
 * listeners through EntitlementTypeConsumer. Each failure is mapped to exactly one RedeemResult
 * before the optional retry.
 */
package app.iab.flow;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.profileinstaller.ProfileInstallerInitializer;

import api.EntitlementsClient;
import app.unlock.BillingManager;

import com.appspot.bytestormcoupons.entitlements.model.EntitlementCollection;
import com.soltenia.iab.playbilling.IabUnlockProvider;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Random;

public final class CouponRedeemRunnable implements Runnable {
    /**
     * Selects the job: 0 means coupon redemption and every other value the delayed post, and
     * payload and argument change meaning with it.
     */
    public final int kind;
    public final Object payload;
    public final Object argument;

    public CouponRedeemRunnable(final int kind, final Object payload, final Object argument) {
        this.kind = kind;
        this.payload = payload;
        this.argument = argument;
    }

    @Override
    public void run() {
        final Object argument = this.argument;
        final Object payload = this.payload;
        // 0 redeems a coupon code, anything else schedules the profile installation
        switch (kind) {
            case 0:
                final IabUnlockProvider provider = (IabUnlockProvider) payload;
                // Tags sockets opened on this thread so traffic statistics count the request under
                // tag 1.
                TrafficStats.setThreadStatsTag(1);
                final String couponCode = (String) argument;
                IabUnlockProvider.Logger.info("Redeeming coupon code " + couponCode);
                try {
                    final EntitlementsClient.EntitlementsResource entitlements = provider.entitlements();
                    final EntitlementsClient.EntitlementsResource.Redeem request = entitlements.new Redeem(provider.context.getPackageName(), couponCode);

                    request.prepare();
                    final EntitlementCollection result = request.execute();
                    IabUnlockProvider.Logger.info("Coupon redeemed successfully");
                    provider.notifyListeners(new EntitlementTypeConsumer(provider, result));
                } catch (final Throwable t) {
                    IabUnlockProvider.Logger.error("Redeem code", t);
                    if (t instanceof R2.b_2) {
                        // The HTTP status selects the result: 401 means the user is not signed in,
                        // 400 is inspected further, and any other status is a plain failure.
                        final int statusCode = ((R2.b_2) t).j;
                        if (HttpURLConnection.HTTP_UNAUTHORIZED == statusCode) {
                            provider.notifyRedeemResult(BillingManager.RedeemResult.NOT_SIGNED_IN);
                        } else if (HttpURLConnection.HTTP_BAD_REQUEST == statusCode) {
                            final R2.a_2 response = ((R2.b_2) t).l;
                            // Stays true unless a recognised grant reason is found; for example, a
                            // 400 whose details all have other domains, or reason names that
                            // valueOf rejects, ends with FAILED.
                            boolean failure = true;
                            if (null != response && null != response.a()) {
                                for (final R2.a_2.a_3 details : response.a()) {
                                    IabUnlockProvider.GrantErrorReason reason = null;
                                    try {
                                        // Only GRANT-domain details are mapped; valueOf throws
                                        // IllegalArgumentException for names not in
                                        // GrantErrorReason, which is logged and leaves reason
                                        // null, so the next detail is tried.
                                        if ("GRANT".equals(details.a())) {
                                            reason = IabUnlockProvider.GrantErrorReason.valueOf(details.c());
                                        }
                                    } catch (final IllegalArgumentException e) {
                                        IabUnlockProvider.Logger.warn("Inavalid grant domain error reason", e);
                                    }
                                    if (null != reason) {
                                        // The first detail with a consumed, voided, inapplicable
                                        // or invalid reason decides the result, and the break
                                        // below ends the loop; other enum values continue to the
                                        // next detail.
                                        switch (reason) {
                                            case CONSUMED:
                                            case VOIDED:
                                                failure = false;
                                                provider.notifyRedeemResult(BillingManager.RedeemResult.ALREADY_REDEEMED);
                                                break;
                                            case INAPPLICABLE:
                                            case INVALID:
                                                failure = false;
                                                provider.notifyRedeemResult(BillingManager.RedeemResult.INVALID_ARG);
                                                break;
                                            default:
                                                continue;
                                        }
                                        break;
                                    }
                                }
                            }
                            if (failure) {
                                provider.notifyRedeemResult(BillingManager.RedeemResult.FAILED);
                            }
                        } else {
                            provider.notifyRedeemResult(BillingManager.RedeemResult.FAILED);
                        }
                    } else if (t instanceof IOException) {
                        provider.notifyRedeemResult(BillingManager.RedeemResult.NETWORK);
                    } else {
                        provider.notifyRedeemResult(BillingManager.RedeemResult.FAILED);
                    }
                    // This check runs after a result has already been reported above, so listeners
                    // receive that result before the redemption is retried with the stored email
                    // cleared.
                    if (t instanceof J1.a_2) {
                        // clear the stored account and retry
                        provider.settings.putString("google_sso_logged_email", null);
                        provider.redeem(couponCode);
                    }
                }
                break;
            default:
                final Context context = (Context) argument;
                final Handler handler = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? ProfileInstallerInitializer.b_2.a(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                // Math.max(1000, 1) is 1000, so nextInt yields 0 to 999 and the post fires between
                // 5000 and 5999 ms later; a draw of 250, for example, gives 5250 ms.
                final int delayInMillis = new Random().nextInt(Math.max(1000, 1));
                handler.postDelayed(new o0.f_2(context), delayInMillis + 5000);
                break;
        }
    }
}
