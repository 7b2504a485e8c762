/*
 * Activity that reads the onboarding flag from its launching Intent and starts sign-in by running
 * a SignInFragmentStarter built with that flag.
 */
package com.soltenia.iab.playbilling;

import J3.g_2;

import app.iab.flow.SignInFragmentStarter;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class SignInProxy extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("PlayBilling::Proxy", "Proxy activity started, launching SSO");
        final boolean showOnboarding =
                getIntent().getBooleanExtra("com.soltenia.iab.play.extra.ONBOARDING", false);
        g_2<Pair<GoogleSignInAccount, Boolean>> origin = SignInHelper.resultHolder;
        // onCreate already runs on the UI thread, so runOnUiThread executes the starter at once
        // rather than posting it.
        this.runOnUiThread(new SignInFragmentStarter(this, showOnboarding));
    }

    @Override
    public final void onBackPressed() {
        // do nothing to prevent back navigation
    }
}
