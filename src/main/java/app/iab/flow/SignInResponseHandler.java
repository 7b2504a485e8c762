/*
 * Transform that applies a sign-in response, a Pair of account and flag, to the provider and
 * returns true only when an account is present.
 */
package app.iab.flow;

import android.util.Pair;

import com.appspot.bytestormcoupons.entitlements.model.EntitlementRequestCollection;
import com.soltenia.iab.playbilling.IabUnlockProvider;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import callbacks.Transform;

public final class SignInResponseHandler implements Transform {
    public final IabUnlockProvider provider;
    public final boolean silent;

    public SignInResponseHandler(IabUnlockProvider iabUnlockProvider, boolean z) {
        this.provider = iabUnlockProvider;
        this.silent = z;
    }

    @Override // callbacks.Transform
    public final Object apply(Object obj) {
        Pair response = (Pair) obj;
        EntitlementRequestCollection requests = IabUnlockProvider.entitlementRequests;
        IabUnlockProvider iabUnlockProvider = this.provider;
        IabUnlockProvider.DebugLog.log("Sign in response " + response.first + " " + response.second);
        // A null account is passed through as well, so a failed sign-in also replaces any earlier
        // account.
        iabUnlockProvider.setAccount((GoogleSignInAccount) response.first);
        // Only non-silent sign-ins store the do-not-sign-in setting; the flag is unboxed only on
        // that path, so a null flag throws only there.
        if (!this.silent && (Boolean) response.second) {
            iabUnlockProvider.settings.putBoolean("local.google_sso_do_not_signin", true);
        }
        return response.first != null;
    }
}
