/*
 * Headless retained fragment that runs the interactive Google sign-in for its host activity and
 * reports the outcome as a local SIGNED_IN broadcast, with the account as an extra on success.
 * attach() adds it once per activity, and onActivityCreated() starts the sign-in intent.
 * onActivityResult() then broadcasts the account or, during onboarding, shows a dialog whose
 * buttons retry or broadcast no account. Every broadcast also finishes the host activity.
 */
package com.soltenia.iab.play;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.billing.play.R;

import com.soltenia.util.AlertDialogFragment;
import com.soltenia.util.ConfirmDialogFragment;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;

public class SignInHelper extends Fragment implements AlertDialogFragment.PositiveListener, AlertDialogFragment.NegativeListener {

    /**
     * Kept across host recreation because the fragment is retained; a non-null value tells
     * onActivityCreated() that sign-in has already started.
     */
    private GoogleSignInClient client;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();

        GoogleSignInOptions gso =
                new GoogleSignInOptions.Builder()
                        .requestEmail()
                        .build();
        boolean firstStart = (client == null);
        client = GoogleSignIn.getClient(activity, gso);

        // request interactive sign in, only once per retained fragment
        if (firstStart)
            startActivityForResult(client.getSignInIntent(), 1 /*RC_SIGN_IN*/);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (1 == requestCode) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            if (task.isSuccessful()) {
                // The signed in account is stored in the result.
                GoogleSignInAccount signedInAccount = (GoogleSignInAccount) task.getResult();
                broadcastSignedIn(signedInAccount);
            } else {
                // during onboarding ask the user to retry
                Bundle args = getArguments();
                if ((args != null) && args.getBoolean("sign_in_onboarding")) {

                    // The dialog cannot be cancelled, so the user must choose retry (onPositive)
                    // or deny (onNegative), and this fragment receives both answers.
                    new ConfirmDialogFragment.Builder(getActivity())
                            .setStyle(1)
                            .setCancelable(false)
                            .setShowTitle(true)
                            .setTitle(R.string.permission_rationale_signin_title)
                            .setMessage(R.string.permission_rationale_signin)
                            .setNegativeButton(R.string.permission_rationale_signin_confirm_deny)
                            .setPositiveButton(R.string.permission_rationale_signin_retry)
                            .setListener(this)
                            .show("alert_dialog_fragment");
                } else {
                    // report no account
                    broadcastSignedIn(null);
                }
            }
        }
    }

    /**
     * Retries with the same client and request code, so the result comes back through
     * onActivityResult() and may show the dialog again.
     */
    @Override
    public void onPositive(AlertDialogFragment dialog) {
        // user allows SignIn
        startActivityForResult(client.getSignInIntent(), 1 /*RC_SIGN_IN*/);
    }

    @Override
    public void onNegative(AlertDialogFragment dialog) {
        // user does not wish _to enable_ SignIn
        if (((ConfirmDialogFragment) dialog).isDontAskAgainChecked()) {
            // The opt-out is saved only when don't-ask-again is checked, under
            // local.google_sso_do_not_signin, the same key name IabUnlockProvider.needsSignIn()
            // checks.
            Context ctx = getActivity();
            SharedPreferences defaultSettings = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences localSettings = ctx.getSharedPreferences("local_settings.prefs",
                    Context.MODE_PRIVATE);
            // local settings are always used
            SharedPreferences settings = (true) ? localSettings : defaultSettings;
            settings
                    .edit()
                    .putBoolean("local.google_sso_do_not_signin", true)
                    .apply();
        }

        // Denial is reported as a broadcast without an account in both cases.
        broadcastSignedIn(null);
    }

    /**
     * The receiver in IabUnlockProvider reads the ACCOUNT extra, so leaving it out signals no
     * account. Finishing the host afterwards also ends Proxy when Proxy hosted the flow.
     */
    private void broadcastSignedIn(@Nullable GoogleSignInAccount account) {
        Intent signedIn = new Intent("com.soltenia.iab.play.action.SIGNED_IN");
        if (account != null)
            signedIn.putExtra("com.soltenia.iab.play.extra.ACCOUNT", account);
        LocalBroadcastManager.getInstance(getActivity())
                .sendBroadcast(signedIn);
        getActivity().finish();
    }

    /**
     * Looks the fragment up by tag first, so repeated calls on the same activity add it only once
     * and keep the first onboarding value.
     */
    public static void attach(Activity activity, boolean onboarding) {
        SignInHelper helper = (SignInHelper) activity.getFragmentManager()
                .findFragmentByTag("sign_in_helper_frag");
        if (helper == null) {
            helper = new SignInHelper();
            // Retained so the client and the pending sign-in survive host recreation.
            helper.setRetainInstance(true);
            // A new fragment has no arguments yet, so a fresh Bundle is made.
            Bundle args = helper.getArguments();
            if (args == null)
                args = new Bundle();
            args.putBoolean("sign_in_onboarding", onboarding);
            helper.setArguments(args);
            activity.getFragmentManager()
                    .beginTransaction()
                    .add(helper, "sign_in_helper_frag")
                    .commit();
        }
    }
}
