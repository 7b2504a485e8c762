/*
 * Play billing front end that turns each billing call into an Intent action started on the
 * Processor service, and turns local broadcasts from that service back into Listener callbacks.
 * Construction registers the callback receiver when a listener is given and starts Processor.
 * While sign-in is still needed, it also caches the last Google account or starts a silent
 * sign-in. connect() either sends CONNECT at once or first runs an interactive sign-in through
 * Proxy or SignInHelper, sending CONNECT when SIGNED_IN arrives. purchase(), restore() and
 * redeem() add REQUEST_ERROR to the receiver before sending their action, and destroy()
 * unregisters it.
 */
package com.soltenia.iab.play;

import android.Manifest;
import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core.billing.play.R;
import app.core.prefs.PrefsStore;
import app.core.unlock.BillingConstants;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public class IabUnlockProvider extends BillingConstants {

    public static final boolean DEBUG_IAB = false;

    /**
     * Standing set of Processor result actions the listener receiver always hears; REQUEST_ERROR
     * is left out here and added only per request, see purchase().
     */
    private static final IntentFilter ACTION_FILTER = new IntentFilter();

    static {
        ACTION_FILTER.addAction("com.soltenia.iab.play.action.CONNECTED");
        ACTION_FILTER.addAction("com.soltenia.iab.play.action.ITEMS_UPDATED");
        ACTION_FILTER.addAction("com.soltenia.iab.play.action.ITEMS_ADDED");
        ACTION_FILTER.addAction("com.soltenia.iab.play.action.PROMO");
    }

    private Context context;
    /**
     * Set only when the constructor finds sign-in needed, and connect() treats null as no sign-in
     * flow. A provider built with GET_ACCOUNTS granted or an email already cached therefore goes
     * straight to CONNECT.
     */
    private GoogleSignInClient signInClient;
    private PrefsStore settings;

    /**
     * Null when no listener was passed; the request methods then only log a warning, and destroy()
     * has nothing to unregister.
     */
    private BroadcastReceiver callbackReceiver;

    public IabUnlockProvider(@NonNull Context context, @Nullable Listener listener) {
        super();

        this.context = context;
        this.settings = new PrefsStore(context);

        // initialize ACTION broadcast handler
        if (listener != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(
                    callbackReceiver = new ActionCallbackReceiver(listener), ACTION_FILTER);
        }
        // Starts Processor with a bare Intent carrying no action; every later request reaches the
        // same service through sendAction().
        context.startService(new Intent(context, Processor.class));

        // silently request Google Sign In

        if (needsSignIn()) {

            GoogleSignInOptions gso =
                    new GoogleSignInOptions.Builder()
                            .requestEmail()
                            .build();
            signInClient = GoogleSignIn.getClient(context, gso);

            // cache SignIn state to not do this every time
            saveSignedInAccount(GoogleSignIn.getLastSignedInAccount(context));

            // start async SignIn procedure
            if (needsSignIn()) {
                // Reached only when no cached account had an email; a success is stored through
                // saveSignedInAccount(), while a failure is ignored and leaves needsSignIn() true
                // for connect().
                signInClient
                        .silentSignIn()
                        .addOnSuccessListener(this::saveSignedInAccount);
            }
        }
    }

    /**
     * When no interactive sign-in is due, finishes the passed activity and sends CONNECT.
     * Otherwise it registers a one-shot SignInCallbackReceiver, so CONNECT is sent only after
     * SIGNED_IN arrives, whether or not an account came back.
     */
    @Override
    public void connect(@Nullable Activity activity) {
        if ((signInClient == null) || !needsSignIn()) {
            if (activity != null)
                activity.finish();

            sendAction("com.soltenia.iab.play.action.CONNECT");
        } else {

            // request SignIn if not yet
            LocalBroadcastManager.getInstance(context).registerReceiver(
                    new SignInCallbackReceiver(), new IntentFilter("com.soltenia.iab.play.action.SIGNED_IN"));

            if (activity == null) {
                // Without an activity the sign-in runs in Proxy, which needs
                // FLAG_ACTIVITY_NEW_TASK when started from a non-activity context; the ONBOARDING
                // extra makes a failed sign-in show the retry dialog.
                context.startActivity(new Intent(context, Proxy.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                                Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        .setAction("com.soltenia.iab.play.action.SIGN_IN")
                        .putExtra("com.soltenia.iab.play.extra.ONBOARDING", true));
            } else {
                if (activity instanceof ProgressHost)
                    ((ProgressHost) activity).showProgress(activity.getString(R.string.onboarding_step_desc));
                // The helper fragment finishes this activity itself once it broadcasts SIGNED_IN.
                SignInHelper.attach(activity, true);
            }
        }
    }

    @Override
    public void destroy() {
        if (callbackReceiver != null) {
            LocalBroadcastManager.getInstance(context)
                    .unregisterReceiver(callbackReceiver);
        }
    }

    /**
     * Null accounts and accounts without an email are ignored, so a failed sign-in leaves the
     * cache empty and needsSignIn() unchanged.
     */
    private void saveSignedInAccount(@Nullable GoogleSignInAccount account) {
        // save SignIn status if success
        if ((account != null) && (account.getEmail() != null)) {
            settings.putString("google_sso_logged_email", account.getEmail());

            // request dataChanged() to enforce Google backup
            new BackupManager(context).dataChanged();
        }
    }

    /**
     * True only when all three hold: no cached email, GET_ACCOUNTS denied, and the
     * local.google_sso_do_not_signin flag unset; any one of them turns sign-in off.
     */
    private boolean needsSignIn() {
        // sign in is only needed while GET_ACCOUNTS is not granted
        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS);

        return (settings.getString("google_sso_logged_email", null) == null) &&
                (PackageManager.PERMISSION_DENIED == permissionCheck) &&
                !settings.preferences.getBoolean("local.google_sso_do_not_signin", false);
    }

    /**
     * It unregisters itself first, so each connect() adds a fresh instance without leaving old
     * ones behind. It then stores whatever account arrived, possibly none, and sends CONNECT
     * either way.
     */
    private class SignInCallbackReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);

            // save signed in account
            saveSignedInAccount(intent.getParcelableExtra("com.soltenia.iab.play.extra.ACCOUNT"));

            sendAction("com.soltenia.iab.play.action.CONNECT");
        }
    }

    @Override
    public void pause() {
        // do nothing
    }

    @Override
    public void resume() {
        // do nothing
    }

    @Override
    public boolean isRedeemSupported() {
        return true;
    }

    @Override
    public void disablePromo() {
        sendAction("com.soltenia.iab.play.action.ACTION_DISABLE_PROMO");
    }

    /**
     * Adds REQUEST_ERROR to the listener receiver's filters just before sending PURCHASE with the
     * ITEM_ID extra. The first REQUEST_ERROR or ITEMS_ADDED drops that filter again, because the
     * receiver re-registers with ACTION_FILTER only.
     */
    @Override
    public void purchase(String productId) {
        if (callbackReceiver != null) {
            LocalBroadcastManager.getInstance(context).
                    registerReceiver(callbackReceiver, new IntentFilter("com.soltenia.iab.play.action.REQUEST_ERROR"));
        } else {
            Log.w("PlayIAB", "Initiating purchase without callback");
        }
        this.sendAction("com.soltenia.iab.play.action.PURCHASE", 
                "com.soltenia.iab.play.extra.ITEM_ID", productId);
    }

    /**
     * Same error-arming pattern as purchase(), sending RESTORE with no extras.
     */
    @Override
    public void restore() {
        if (callbackReceiver != null) {
            LocalBroadcastManager.getInstance(context).
                    registerReceiver(callbackReceiver, new IntentFilter("com.soltenia.iab.play.action.REQUEST_ERROR"));
        } else {
            Log.w("PlayIAB", "Initiating restore without callback");
        }
        this.sendAction("com.soltenia.iab.play.action.RESTORE");
    }

    /**
     * Same pattern as purchase(), with the code sent as the CODE extra.
     */
    @Override
    public void redeem(String code) {
        if (callbackReceiver != null) {
            LocalBroadcastManager.getInstance(context).
                    registerReceiver(callbackReceiver, new IntentFilter("com.soltenia.iab.play.action.REQUEST_ERROR"));
        } else {
            Log.w("PlayIAB", "Initiating redeem without callback");
        }
        this.sendAction("com.soltenia.iab.play.action.REDEEM",
                "com.soltenia.iab.play.extra.CODE", code);
    }

    @Override
    public void remoteConfigFetched() {
        this.sendAction("com.soltenia.iab.play.action.CONFIGURE");
    }

    /* Handler of callback broadcasts */
    private static class ActionCallbackReceiver extends BroadcastReceiver {

        protected Listener listener;

        public ActionCallbackReceiver(Listener listener) {
            super();
            this.listener = listener;
        }

        /**
         * Maps each Processor broadcast to one Listener method; unknown actions and a null action
         * are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "com.soltenia.iab.play.action.CONNECTED":
                        listener.onConnected();
                        break;
                    case "com.soltenia.iab.play.action.ITEMS_UPDATED":
                        listener.onItemsUpdated(
                                intent.getStringExtra("com.soltenia.iab.play.extra.GROUP_ID"),
                                intent.getStringArrayExtra("com.soltenia.iab.play.extra.ARRAY_ITEM_IDS"));
                        break;
                    // After new items arrive, unregistering removes every filter this receiver
                    // held, including any REQUEST_ERROR added by a request, and re-registering
                    // restores ACTION_FILTER alone.
                    case "com.soltenia.iab.play.action.ITEMS_ADDED":
                        listener.onItemsAdded(
                                intent.getStringExtra("com.soltenia.iab.play.extra.GROUP_ID"),
                                intent.getStringArrayExtra("com.soltenia.iab.play.extra.ARRAY_ITEM_IDS"));

                        // resubscribe
                        LocalBroadcastManager.getInstance(context)
                                .unregisterReceiver(this);
                        LocalBroadcastManager.getInstance(context)
                                .registerReceiver(this, ACTION_FILTER);
                        break;
                    case "com.soltenia.iab.play.action.PROMO": {
                        Listener.Promo promo = new Listener.Promo();

                        promo.itemId = intent.getStringExtra("com.soltenia.iab.play.extra.ITEM_ID");
                        promo.title = intent.getCharSequenceExtra("com.soltenia.iab.play.extra.PROMO_TITLE");
                        promo.message = intent.getCharSequenceExtra("com.soltenia.iab.play.extra.PROMO_MESSAGE");
                        promo.price = intent.getStringExtra("com.soltenia.iab.play.extra.PROMO_PRICE");

                        listener.onPromo(promo);
                        break;
                    }
                    case "com.soltenia.iab.play.action.REQUEST_ERROR":
                        // The extra carries an ErrorCode ordinal that is mapped back by index into
                        // values(); without the extra the listener gets FAILED.
                        listener.onError(ErrorCode.values()[intent.getIntExtra(
                                "com.soltenia.iab.play.extra.ERROR_CODE", ErrorCode.FAILED.ordinal())]);

                        // resubscribe
                        LocalBroadcastManager.getInstance(context)
                                .unregisterReceiver(this);
                        LocalBroadcastManager.getInstance(context)
                                .registerReceiver(this, ACTION_FILTER);
                        break;
                }
            }
        }
    }

    /**
     * Extras come as key/value pairs: sendAction(PURCHASE, ITEM_ID, id) sets one string extra, and
     * with no pairs only the action is sent.
     */
    private void sendAction(String action, String... args) {
        Intent processing = new Intent(context, Processor.class)
                .setAction(action);
        if ((args != null) && (args.length > 0)) {
            for (int i = 0; i < args.length; i += 2)
                processing.putExtra(args[i], args[i + 1]);
        }
        // startService() throws when the app may not start services from the background; the
        // request is then logged and dropped, and no listener callback follows.
        try {
            context.startService(processing);
        } catch (Throwable throwable) {
            Log.w("PlayIAB", "Cannot send action request, is application in background?", throwable);
        }
    }
}
