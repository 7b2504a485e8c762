/*
 * Adds a retained SignInHelper fragment under the tag "sign_in_helper_frag" unless one is already
 * found, in which case it does nothing. The onboarding flag reaches the fragment as the
 * "sign_in_onboarding" argument. When true, it also sets a step description on the activity.
 */
package app.iab.flow;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.soltenia.iab.playbilling.SignInHelper;

import app.unlock.BillingManager;

public final class SignInFragmentStarter implements Runnable {

    public final Activity activity;
    public final boolean onboarding;

    public SignInFragmentStarter(Activity activity, boolean onboarding) {
        this.activity = activity;
        this.onboarding = onboarding;
    }

    public final void run() {
        SignInHelper signInHelper = (SignInHelper) activity.getFragmentManager().findFragmentByTag("sign_in_helper_frag");
        if (signInHelper == null) {
            Log.d("PlayBilling::SSO", "Creating sign in fragment");
            boolean onboarding = this.onboarding;
            // When onboarding is true the activity must implement BillingManager.Listener,
            // or this cast throws ClassCastException.
            if (onboarding) {
                ((BillingManager.Listener) activity).setStepDescription(activity.getString(2131886778));
            }
            signInHelper = new SignInHelper();
            // Retaining the instance keeps the fragment across activity recreation, so the lookup
            // by tag can still find it afterwards.
            signInHelper.setRetainInstance(true);
            Bundle arguments = signInHelper.getArguments();
            // An existing argument bundle is reused, so any other arguments in it survive.
            if (arguments == null) {
                arguments = new Bundle();
            }
            arguments.putBoolean("sign_in_onboarding", onboarding);
            signInHelper.setArguments(arguments);
            activity.getFragmentManager().beginTransaction().add(signInHelper, "sign_in_helper_frag").commit();
        }
    }
}
