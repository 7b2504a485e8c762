/*
 * Runs Google sign-in from a fragment and publishes the outcome through the static resultHolder.
 * onActivityCreated builds the sign-in options and client, then launches sign-in with request code
 * 291. onActivityResult parses the returned Intent and either delivers the account or falls back
 * to showOnboardingOrFinish. That fallback may show a confirmation dialog: its positive button
 * relaunches sign-in with the same client, and its negative button delivers an empty result. Final
 * outcomes go through deliverResult, which finishes the host activity and stores an (account,
 * neverAskAgain) pair.
 */
package com.soltenia.iab.playbilling;

import J3.g_2;

import L1.a_2;

import O1.b_2;
import O1.d_2;

import Q1.i_2;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.soltenia.util.AlertDialogFragment;
import com.soltenia.util.ConfirmDialogFragment;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import k2.C_2;

public class SignInHelper extends Fragment
                          implements AlertDialogFragment.PositiveListener, AlertDialogFragment.NegativeListener {

    /**
     * Static, so it outlives this fragment and its activity; deliverResult writes the pair into
     * its j field and then calls m().
     */
    public static final g_2<Pair<GoogleSignInAccount, Boolean>>
            resultHolder = new g_2<>();

    /**
     * Created in onActivityCreated and reused by onPositive, so onPositive relies on
     * onActivityCreated having run first.
     */
    public a_2 signInClient;

    public static String maskEmail(String email) {
        if (TextUtils.isEmpty(email))
            return email;
        int offset = email.indexOf("@");
        if (offset > 0)
            return email.charAt(0) + "..." + email.charAt(offset - 1) + email.substring(offset);
        else
            return email;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        Log.d("PlayBilling::SSO",
                "Sign in fragment created and attached");
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        HashSet scopes = new HashSet<>();
        HashMap map = new HashMap<>();
        scopes.add(GoogleSignInOptions.u);
        if (scopes.contains(GoogleSignInOptions.x)) {
            Scope scope = GoogleSignInOptions.w;
            if (scopes.contains(scope)) {
                scopes.remove(scope);
            }
        }
        ArrayList scopeList = new ArrayList<>(scopes);
        GoogleSignInOptions options = new GoogleSignInOptions(3, scopeList, null, false, false, false, null, null, map, null);
        O1.a_2<GoogleSignInOptions> api = K1.a_2.a;
        P1.a_2 exceptionMapper = new P1.a_2();
        Looper mainLooper = activity.getMainLooper();
        i_2.j("Looper must not be null.", mainLooper);
        d_2.a_2 settings = new d_2.a_2(exceptionMapper, mainLooper);
        signInClient = new a_2(activity, activity, api, options, settings);
        Log.d("PlayBilling::SSO",
                "Staring sign in flow");
        // 291 is the request code that onActivityResult matches; results with other codes are only
        // logged.
        startActivityForResult(signInClient.d(), 291);
        Log.d("PlayBilling::SSO",
                "Sign in flow started");
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("PlayBilling::SSO",
                "Activity result (" + requestCode + ", " + resultCode + ")");
        if (291 == requestCode) {
            // This first parse only logs the masked email and account. The decision below parses
            // data again on its own, and any Throwable here is caught, so a logging failure cannot
            // change the outcome.
            if (data != null) {
                try {
                    if (false) {
                        throw (b_2) null;
                    }
                    C_2 r = com.google.android.gms.auth.api.signin.a_2.a(data);
                    Log.d("PlayBilling::SSO",
                            "Result "
                                    + maskEmail(((GoogleSignInAccount) r.m()).m)
                                    + "\n"
                                    + r.m());
                } catch (b_2 e) {
                    Log.d("PlayBilling::SSO",
                            "Result "
                                    + e.j);
                    e.printStackTrace();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            if (resultCode == 0) {
                // sign in canceled by user
                showOnboardingOrFinish();
            } else {
                try {
                    if (false) {
                        throw (b_2) null;
                    }
                    C_2 r = com.google.android.gms.auth.api.signin.a_2.a(data);
                    // A parsed but unsuccessful result is handled like a cancel. An exception from
                    // parsing skips the onboarding dialog and delivers an empty result directly.
                    if (r.k()) {
                        Log.d("PlayBilling::SSO",
                                "Sign in successful");
                        deliverResult((GoogleSignInAccount) r.m(), false);
                    } else {
                        Log.d("PlayBilling::SSO",
                                "Sign in unsuccessful\n" +
                                "Exception: " + r.g());
                        showOnboardingOrFinish();
                    }
                } catch (b_2 e) {
                    Log.e("PlayBilling::SSO",
                            "Google SignIn API exception", e);
                    if (10 == e.j.j) {
                        // developer error status code
                        Log.e("PlayBilling::SSO",
                                "Developer error, check debug certificate SHA-1 and " +
                                "validate it with google-services.json content and Google API" +
                                " credentials console (https://console.developers.google.com/apis/credentials)" +
                                " and Firebase project settings.");
                    }
                    deliverResult(null, false);
                }
            }
        } else {
            Log.d("PlayBilling::SSO",
                    "onActivityResult (" + requestCode + ", " + resultCode + ")");
        }

    }

    /**
     * Finishes the host activity first, then stores the pair and calls resultHolder.m(). A null
     * account means no sign-in, and neverAskAgain can be true only when it comes from onNegative.
     */
    public final void deliverResult(GoogleSignInAccount account, boolean neverAskAgain) {
        getActivity().finish();
        resultHolder.j = new Pair<>(account, neverAskAgain);
        resultHolder.m();
    }

    /**
     * The dialog appears only when the fragment arguments hold sign_in_onboarding set to true;
     * with no arguments, or with the flag false, the flow ends with an empty result.
     */
    public final void showOnboardingOrFinish() {
        if (getArguments() != null && getArguments().getBoolean("sign_in_onboarding", false)) {
            ConfirmDialogFragment.ConfirmBuilder builder = new ConfirmDialogFragment.ConfirmBuilder(getActivity());
            builder.setDialogId(1);
            builder.args.putBoolean("arg_dialog_cancelable", false);
            builder.args.putBoolean("arg_confirm_custom_with_daa", true);
            builder.args.putCharSequence("arg_dialog_title", builder.activity.getString(2131886812));
            builder.setContent(builder.activity.getString(2131886809));
            builder.setPositiveTextRes(2131886810);
            builder.setNegativeTextRes(2131886811);
            // The dialog targets this fragment, so its buttons can reach onPositive and onNegative
            // here.
            builder.setTargetFragment(this);
            builder.show();
        } else {
            deliverResult(null, false);
        }
    }

    @Override
    public final void onPositive(AlertDialogFragment dialog) {
        // Relaunches with the client from onActivityCreated and the same request code, so the new
        // result returns through onActivityResult, and a second cancel can show the dialog again.
        startActivityForResult(signInClient.d(), 291);
    }

    @Override
    public final void onNegative(AlertDialogFragment dialog) {
        // The cast assumes the dialog is the ConfirmDialogFragment built in
        // showOnboardingOrFinish; its don't-ask-again state becomes neverAskAgain.
        ConfirmDialogFragment d = (ConfirmDialogFragment) dialog;
        Log.d("PlayBilling::SSO",
                "Sign in canceled by used, never ask again = " + d.isDontAskAgainChecked());
        deliverResult(null, d.isDontAskAgainChecked());
    }
}
