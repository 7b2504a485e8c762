/*
 * Runs an Android service that binds to the Play billing service and handles start commands for
 * connecting, buying, restoring, redeeming coupons and showing promos. It reports each outcome as
 * an intent built from the action and extra keys declared below. onCreate binds the billing
 * service, builds the two API clients and queues a SetupTask; onServiceConnected checks in-app
 * support and queues a ConnectTask. onStartCommand dispatches on the intent action, running short
 * billing calls inline and passing network work to a two-thread executor through task classes or
 * lambdas. Fields such as billingService, purchasePending, serviceDown, ready and the cached
 * account are shared between the main thread and those tasks, and disconnect resets them.
 */
package com.soltenia.iab.play;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.app.backup.BackupManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import b.w.N;

import c.a.b.a.a_2;
import com.cloud.api.coupons.CouponsApi;
import com.cloud.api.coupons.model.Coupon;
import com.cloud.api.coupons.model.CouponCollection;
import com.cloud.api.iab.IabApi;
import com.cloud.api.iab.model.AcknowledgePurchaseResponse;
import com.cloud.api.iab.model.InAppRequest;
import com.cloud.api.iab.model.InAppRequestItem;
import com.cloud.api.iab.model.PurchaseResponseItem;
import com.core.billing.play.ConnectTask;
import com.core.billing.play.PromoTask;
import com.core.billing.play.PurchasesTask;
import com.core.billing.play.RestoreTask;
import com.core.billing.play.SetupTask;
import com.core.billing.play.RedeemTask;
import com.core.billing.play.SignInReceiver;
import com.core.billing.play.PromoManager;
import com.core.billing.play.PurchaseData;
import com.core.billing.play.VendingConstants;
import com.core.billing.play.PromoDetails;
import com.core.iab.BillingConstants.ErrorCode;
import com.core.prefs.PrefsStore;
import c.d.b.a.g.h.hb;
import c.d.b.a.g.i.qa;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background service that
 * 1) interacts with the Google Play Billing API
 * 2) manages coupon redemption
 * 3) checks for promo events
 * It operates asynchronously and notifies clients via broadcasts.
 */
public class Processor extends Service implements ServiceConnection {

    /**
     * Both values are N.a applied to the vending constants; onCreate uses them to look up and bind
     * the billing service.
     */
    public static final String vendingAction = N.a(VendingConstants.VENDING_ACTION);
    public static final String vendingPackage = N.a(VendingConstants.VENDING_PACKAGE);
    /**
     * Passed as the first argument to N.a each time purchase data and its signature are checked,
     * both after a single purchase and while paging through owned purchases.
     */
    private static final String base64Key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA5zOl+ifNL8uyvXdeo7lZagAjuvxZ72XEhYX0TOkIMTCkMUozZytWSdd3TF4xDZLQabGeETsdFtKlQUX1CjKlwVBa9PYUBv1uFo2EZiNKTkA3ZFdg7SDtPraE7JRXoUBLO0a6vl8Nh0zFG8iVrHc4cmjeW5vPSHTsaLoz/KvugWE9CTKDgZYGkltHcKb+TZzYEb2LVa2VRTxnU4dqHnFvqpv+T9SBRFsuG8UNBK5G0CwWkJ8hnY58GKLQGHxacARIbsndPqcf4KYEX2GcLr1J4E32u9N/6pBuosvxElHW2BBo/HdoEV+Mxx5aPHHSu0133zJNxuAbgefJ1knDNe8gkQIDAQAB";

    /**
     * Holds the chosen account's email under google_sso_logged_email; loadAccount reads it and
     * saveLoggedEmail writes it.
     */
    public PrefsStore prefs;
    /**
     * Created in onCreate with the audience string and handed to the coupons client; queryItemIds
     * passes an account to credentials.a before each coupon list call.
     */
    public c.d.c.a.a.a.a.a.a.a_2 credentials;
    public CouponsApi subsClient;
    /**
     * Built with null in the slot where the coupons client gets credentials; only verifyPurchases
     * uses it.
     */
    public IabApi iabClient;
    /**
     * Cached account; loadAccount fills it lazily, and after that it changes only through
     * saveLoggedEmail.
     */
    public Account account;
    /**
     * Non-null only from onServiceConnected until disconnect, so every billing call in this class
     * is guarded by a null check that reports UNAVAILABLE or an empty result.
     */
    public a_2 billingService;
    /**
     * Cleared before each SetupTask is queued; broadcastConnected sends nothing while it is false.
     */
    public boolean ready;
    /**
     * Set by ACTION_CONNECT and cleared when ACTION_CONNECTED is sent, so each connect request
     * produces at most one ACTION_CONNECTED.
     */
    public boolean connectRequested;
    /**
     * Set when a buy intent is launched and cleared by ACTION_PURCHASE_RESPONSE or disconnect;
     * while it is set, new purchase requests get BUSY.
     */
    public boolean purchasePending;
    public PromoManager promo;
    /**
     * Uses NB_THREADS (two) worker threads, so at most two tasks run at once and later tasks wait
     * in the queue; onDestroy stops it with shutdownNow, which interrupts running tasks.
     */
    public ExecutorService executor = Executors.newFixedThreadPool(NB_THREADS);

    /**
     * Set by disconnect and when bindService returns false; broadcastConnected and ACTION_RESUME
     * both test it.
     */
    public boolean serviceDown;

    /** Connects to Google Play service. */
    public static final String ACTION_CONNECT = "com.soltenia.iab.play.action.CONNECT";
    /** Allows for reconfiguration of promos. */
    public static final String ACTION_CONFIGURE = "com.soltenia.iab.play.action.CONFIGURE";
    /** Forces the service to re-query available item purchases and coupons. */
    public static final String ACTION_RESUME = "com.soltenia.iab.play.action.RESUME";
    /** Initiates a purchase. Must connect first. */
    public static final String ACTION_PURCHASE = "com.soltenia.iab.play.action.PURCHASE";
    /**
     * Read as input by ACTION_PURCHASE and also written as output on the ACTION_PROMO intent.
     */
    public static final String EXTRA_ITEM_ID = "com.soltenia.iab.play.extra.ITEM_ID";

    /**
     * Handled in onStartCommand, which reads EXTRA_RESULT_CODE and the EXTRA_RESPONSE_DATA bundle;
     * ACTION_RESTORE queues a RestoreTask.
     */
    static final String ACTION_PURCHASE_RESPONSE = "com.soltenia.iab.play.action.PURCHASE_RESPONSE";
    static final String ACTION_RESTORE = "com.soltenia.iab.play.action.RESTORE";

    /**
     * Writes local.promo_disabled in the promo prefs, which checkPromo reads so that the stored
     * promo is no longer due.
     */
    static final String ACTION_ACTION_DISABLE_PROMO = "com.soltenia.iab.play.action.ACTION_DISABLE_PROMO";

    /** Broadcasted when the service has initialized. */
    public static final String ACTION_CONNECTED = "com.soltenia.iab.play.action.CONNECTED";
    /** The result of a purchase request. */
    public static final String EXTRA_RESULT_CODE = "com.soltenia.iab.play.extra.RESULT_CODE";
    /** The extra providing error info in case the operation failed. */
    public static final String EXTRA_ERROR_CODE = "com.soltenia.iab.play.extra.ERROR_CODE";
    /** Broadcasted when an error occurs. */
    public static final String ACTION_REQUEST_ERROR = "com.soltenia.iab.play.action.REQUEST_ERROR";

    /** The promotion action. */
    public static final String ACTION_PROMO = "com.soltenia.iab.play.action.PROMO";
    /** Extra containing promotion title. */
    public static final String EXTRA_TITLE = "com.soltenia.iab.play.extra.PROMO_TITLE";
    /** Extra containing promotion message. */
    public static final String EXTRA_MESSAGE = "com.soltenia.iab.play.extra.PROMO_MESSAGE";
    /** Extra containing promotion price. */
    public static final String EXTRA_PRICE = "com.soltenia.iab.play.extra.PROMO_PRICE";

    /** Requests to redeem coupon code with extra EXTRA_CODE. */
    public static final String ACTION_REDEEM = "com.soltenia.iab.play.action.REDEEM";
    /** Extra providing coupon code. */
    public static final String EXTRA_CODE = "com.soltenia.iab.play.extra.CODE";

    /** Sent when an item is added to a category. */
    public static final String ACTION_ITEMS_ADDED = "com.soltenia.iab.play.action.ITEMS_ADDED";
    /** Sent when items are modified in a category. */
    public static final String ACTION_ITEMS_UPDATED = "com.soltenia.iab.play.action.ITEMS_UPDATED";
    /** Extra containing group id. */
    public static final String EXTRA_GROUP_ID = "com.soltenia.iab.play.extra.GROUP_ID";
    /** Extra for array of item ids. */
    public static final String EXTRA_ITEM_IDS = "com.soltenia.iab.play.extra.ARRAY_ITEM_IDS";

    /**
     * The response bundle carries the purchase keys read in ACTION_PURCHASE_RESPONSE;
     * ACTION_SIGNED_IN is the filter that SignInReceiver is registered with during a redeem;
     * EXTRA_PENDING_INTENT carries the buy intent to Proxy.
     */
    static final String EXTRA_RESPONSE_DATA = "com.soltenia.iab.play.extra.RESPONSE_DATA";
    static final String ACTION_SIGNED_IN = "com.soltenia.iab.play.action.SIGNED_IN";
    static final String EXTRA_PENDING_INTENT = "com.soltenia.iab.play.extra.PENDING_INTENT";

    private static final int NB_THREADS = 2;

    /**
     * Binds only the first service that answers the vending action in the vending package. If none
     * resolves, nothing is bound, billingService stays null and serviceDown stays false.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new PrefsStore(this);
        promo = new PromoManager(this);
        // attempt to connect to service
        Intent vending = new Intent(vendingAction);
        vending.setPackage(vendingPackage);
        List<ResolveInfo> services = getPackageManager().queryIntentServices(vending, 0);
        if (services != null && !services.isEmpty()) {
            ServiceInfo found = services.get(0).serviceInfo;
            // The intent is made explicit with the resolved component because Android rejects
            // implicit intents in bindService from API 21 on.
            vending.setComponent(new ComponentName(found.packageName, found.name));
            // On failure billingService stays null, so later purchase requests report UNAVAILABLE.
            if (!bindService(vending, this, BIND_AUTO_CREATE)) {
                serviceDown = true;
            }
        }

        // The in-app client gets null in the third slot, while the coupons client below gets the
        // credentials object there.
        IabApi.Builder iabBuilder = new IabApi.Builder(qa.a(),
                new c.d.c.a.c.a.a_2(), null);
        iabBuilder.d(getPackageName());
        iabClient = new IabApi(iabBuilder);

        String audience = "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com";
        Preconditions.a(true);
        credentials = new c.d.c.a.a.a.a.a.a.a_2(this, audience);
        CouponsApi.Builder subsBuilder = new CouponsApi.Builder(qa.a(),
                new c.d.c.a.c.a.a_2(), credentials);
        subsBuilder.d(getPackageName());
        subsClient = new CouponsApi(subsBuilder);

        // Promos stay disabled until an account email is stored; checkPromo does nothing while
        // enabled is false.
        promo.enabled = loadAccount() != null;
        ready = false;
        // ready is cleared before the task is queued so that ACTION_CONNECTED cannot be sent
        // before setup finishes.
        executor.execute(new SetupTask(this));
    }

    @Override
    public void onDestroy() {
        // disconnect runs first so that the billing binding is released before the worker threads
        // are interrupted.
        disconnect();
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Only a zero result from the check below keeps the binding; any other value, or any
        // exception, disconnects and lets broadcastConnected answer a waiting connect request. The
        // value 6 is the first argument of every billing call in this class.
        billingService = a_2.a_3.a(service);
        try {
            int error = billingService.a(6, getPackageName(),
                    "inapp");
            if (error != 0) {
                disconnect();
                // disconnect has just set serviceDown, so ACTION_CONNECTED is sent here if a
                // connect was requested and setup has already set ready.
                broadcastConnected();
                return;
            }
            executor.execute(new ConnectTask(this));
        } catch (Throwable exc) {
            disconnect();
            broadcastConnected();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        disconnect();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; they talk to the service only through start
        // intents and the intents it sends back.
        return null;
    }

    @Override
    public int onStartCommand(Intent rcv, int flags, int startId) {
        // An intent with no action, or with an unknown action, is ignored.
        if (rcv.getAction() != null) {
            switch (rcv.getAction()) {
                case ACTION_CONNECT:
                    connectRequested = true;
                    // loadAccount fills account as a side effect, so setup reruns only the first
                    // time a stored email turns into an account; every later connect request just
                    // tries broadcastConnected.
                    if (account == null && loadAccount() != null){
                        ready = false;
                        executor.execute(new SetupTask(this));
                    } else {
                        broadcastConnected();
                    }
                    break;
                case ACTION_CONFIGURE:
                    checkPromo();
                    break;
                case ACTION_PURCHASE: {
                    String id = rcv.getStringExtra(EXTRA_ITEM_ID);
                    // Checks run in a fixed order: a pending purchase gives BUSY, then a missing
                    // binding gives UNAVAILABLE, then a nonzero billing code is mapped through
                    // errorFromCode.
                    if (!purchasePending) {
                        if (billingService != null) {
                            try {
                                Bundle response = billingService.a(6,
                                        getPackageName(), id, "inapp", "");
                                // A bundle without RESPONSE_CODE counts as 0 and goes on to the
                                // BUY_INTENT lookup.
                                int code = getResponseCode(response);
                                if (code == 0) {
                                    Parcelable parc = response.getParcelable("BUY_INTENT");
                                    if (parc instanceof PendingIntent) {
                                        // The flag is set before the activity starts, so a second
                                        // ACTION_PURCHASE that arrives before the response gets
                                        // BUSY.
                                        purchasePending = true;
                                        // FLAG_ACTIVITY_NEW_TASK is required because the activity
                                        // is started from a Service context, which has no task of
                                        // its own.
                                        Intent intent = new Intent(this, Proxy.class)
                                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                        Intent.FLAG_ACTIVITY_NO_ANIMATION)
                                                .setAction(ACTION_PURCHASE)
                                                .putExtra(EXTRA_PENDING_INTENT, parc);
                                        startActivity(intent);
                                    } else broadcastError(ErrorCode.FAILED);
                                } else broadcastError(errorFromCode(code));
                            } catch (Throwable exc) {
                                broadcastError(ErrorCode.FAILED);
                            }
                        } else broadcastError(ErrorCode.UNAVAILABLE);
                    } else broadcastError(ErrorCode.BUSY);
                    } break;
                case ACTION_PURCHASE_RESPONSE:
                    // The flag is cleared before any check so that every outcome, including
                    // errors, allows a new purchase.
                    purchasePending = false;
                    // A missing result extra defaults to 1, which equals neither RESULT_OK (-1)
                    // nor RESULT_CANCELED (0), so it ends in the FAILED branch.
                    int result = rcv.getIntExtra(EXTRA_RESULT_CODE, 1);
                    Bundle data = rcv.getBundleExtra(EXTRA_RESPONSE_DATA);
                    // A missing data bundle gives FAILED even when the user canceled.
                    if (data == null) { broadcastError(ErrorCode.FAILED); break; }
                    if (Activity.RESULT_OK == result) {
                        int code = getResponseCode(data);
                        if (code == 0) {
                            String purchaseData = data.getString("INAPP_PURCHASE_DATA");
                            String signature = data.getString("INAPP_DATA_SIGNATURE");
                            if (purchaseData != null && signature != null) {
                                try {
                                    // PurchaseData is built before the N.a check, so a parse
                                    // exception ends in the catch below and reports FAILED.
                                    PurchaseData pdata = new PurchaseData(purchaseData, signature);
                                    if (N.a(base64Key, purchaseData, signature)) {
                                        String sku = pdata.sku;
                                        // The item is announced with group "iab" and its single
                                        // SKU, then verifyPurchases is called right away on this
                                        // thread with a one-element list.
                                        b.q.a.b_2.a(this).a(new Intent(ACTION_ITEMS_ADDED)
                                                .putExtra(EXTRA_GROUP_ID, "iab")
                                                .putExtra(EXTRA_ITEM_IDS, new String[] { sku }));
                                        verifyPurchases(Arrays.asList(new PurchaseData[] {pdata}));
                                    } else broadcastError(ErrorCode.FAILED);
                                } catch (Throwable exc) {
                                    broadcastError(ErrorCode.FAILED);
                                }
                            } else broadcastError(ErrorCode.FAILED);
                        } else broadcastError(errorFromCode(code));
                    } else if (Activity.RESULT_CANCELED == result) {
                        broadcastError(ErrorCode.CANCEL);
                    } else {
                        broadcastError(ErrorCode.FAILED);
                    }
                    break;
                case ACTION_ACTION_DISABLE_PROMO: {
                    // apply writes the flag asynchronously; checkPromo reads the same prefs on its
                    // next call.
                    promo.store.prefs.edit().putBoolean("local.promo_disabled", true).apply();
                    }
                    break;
                case ACTION_RESUME:
                    // Runs only when serviceDown is set, and does the coupon refresh and the
                    // purchase query one after the other in a single task.
                    if (serviceDown) {
                        executor.execute(() -> {
                            refreshCoupons();
                            queryInappPurchases();
                        });
                    }
                    break;
                case ACTION_RESTORE:
                    if (billingService != null) {
                        executor.execute(new RestoreTask(this));
                    } else {
                        broadcastError(ErrorCode.UNAVAILABLE);
                    }
                    break;
                case ACTION_REDEEM: {
                    String code = rcv.getStringExtra(EXTRA_CODE);
                    // requires a minimum Google Play services version
                    int err = c.d.b.a.d.b_2.c_4.a(this, 12451000);
                    if (err != 0) {
                        broadcastError(ErrorCode.UNAVAILABLE);
                    } else {
                        // With no stored account, a SignInReceiver holding the code waits for
                        // ACTION_SIGNED_IN while Proxy is started with the SIGN_IN action.
                        // Otherwise the code is redeemed on the executor.
                        if (loadAccount() == null) {
                            b.q.a.b_2.a(this).a(
                                    new SignInReceiver(this, code),
                                    new IntentFilter(ACTION_SIGNED_IN));
                            Intent intent = new Intent(this, Proxy.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_NO_ANIMATION)
                                    .setAction("com.soltenia.iab.play.action.SIGN_IN");
                            startActivity(intent);
                        } else {
                            executor.execute(new RedeemTask(this, code));
                        }
                    }
                } break;
                default:
                    break;
            }
        }
        // START_NOT_STICKY -> don't recreate service on process cleanup
        return START_NOT_STICKY;
    }

    /**
     * Decides whether a promo is due and, if it is, queues a PromoTask. Promo settings are read
     * through refig. An inactive promo, an empty promo_id or one equal to "off" (any case) resets
     * the promo. A new id resets it and stores the id. Any exception leaves promoDue false and is
     * ignored.
     */
    public final void checkPromo() {
        boolean promoDue = false;
        if (promo.enabled) {
            try {
                c.d.d.h.a_2 refig = c.d.d.h.a_2.a();
                if (refig.a("promo_active")) {
                    String promoId = refig.b("promo_id");
                    if (TextUtils.isEmpty(promoId) || "off".equalsIgnoreCase(promoId)) {
                        promo.reset();
                    } else {
                        long now = System.currentTimeMillis();
                        // For a promo id already stored, the promo is due only if it is not
                        // disabled, isDue returns true and enough time has passed since the last
                        // check.
                        if (promoId.equals(promo.store.prefs.getString("local.promo_id", null))) {
                            if (!promo.store.prefs.getBoolean("local.promo_disabled", false)) {
                                if (promo.isDue()) {
                                    // If no check was ever stored, the timestamp defaults to 0, so
                                    // lastCheck equals the current time and passes any interval.
                                    long lastCheck = now - promo.store.prefs.getLong(
                                            "local.promo_check_timestamp", 0L);
                                    long lastConfigValue = 0L;
                                    hb handler = refig.h;
                                    // The interval is taken from handler.c, then from handler.d,
                                    // and stays 0 if neither has it; with 0 any positive elapsed
                                    // time makes the promo due.
                                    Long interval = hb.a(handler.c, "promo_check_interval");
                                    if (interval != null) {
                                        lastConfigValue = interval;
                                    } else {
                                        Long fallback = hb.a(handler.d, "promo_check_interval");
                                        if (fallback != null) lastConfigValue = fallback;
                                    }
                                    // values below 1000 are hours, larger ones milliseconds
                                    promoDue = lastConfigValue < 1000L ?
                                            lastCheck > lastConfigValue * 60L * 60L * 1000L :
                                            lastCheck > lastConfigValue;
                                }
                            }
                        } else {
                            // New promotion! Reset.
                            promo.reset();
                            promo.store.prefs.edit().putString("local.promo_id", promoId).apply();
                            // A new promo skips the time check, so it can be shown right away.
                            promoDue = promo.isDue();
                        }
                    }
                } else promo.reset();
            } catch (Throwable exc) {
            }
        }
        if (promoDue)
            executor.execute(new PromoTask(this));
    }

    /**
     * Finds an account that has coupons and sends their item ids as ITEMS_UPDATED with group
     * "coupons". An empty result sends nothing, so listeners keep their previous coupon list. The
     * same availability check as ACTION_REDEEM must return 0, or the method returns early.
     */
    public final void refreshCoupons() {
        TrafficStats.setThreadStatsTag(2);
        int err = c.d.b.a.d.b_2.c_4.a(this, 12451000);
        if (err != 0) return;

        String[] nextIds = null;
        if (loadAccount() == null) {
            AccountManager amgr = AccountManager.get(this);
            Account[] accounts = amgr.getAccountsByType("com.google");
            // With exactly one Google account, that account is saved; with zero or several,
            // nothing is saved here and the loop below tries each one.
            if (1 == accounts.length) {
                saveLoggedEmail(accounts[0].name);
            }
        }
        if (loadAccount() != null) {
            nextIds = queryItemIds(loadAccount());
        } else {
            AccountManager amgr = AccountManager.get(this);
            Account[] accounts = amgr.getAccountsByType("com.google");
            if (accounts.length != 0) {
                // Each account is queried in order, and the first one with at least one coupon is
                // saved and used. queryItemIds never returns null, so the length check is always
                // reachable.
                for (Account msibling : accounts) {
                    nextIds = queryItemIds(msibling);
                    if (nextIds.length > 0) {
                        saveLoggedEmail(msibling.name);
                        break;
                    }
                }
            }
        }
        if (nextIds != null && nextIds.length > 0) {
            b.q.a.b_2.a(this).a(new Intent(ACTION_ITEMS_UPDATED)
                    .putExtra(EXTRA_GROUP_ID, "coupons")
                    .putExtra(EXTRA_ITEM_IDS, nextIds));
        }
    }

    /**
     * Pages through owned in-app purchases, passing each continuation token back in. A nonzero
     * code or a missing list key sends an empty "iab" list and stops; an exception stops without
     * sending anything. After the last page it sends the kept SKUs and queues a PurchasesTask for
     * them when the list is not empty.
     */
    public final void queryInappPurchases() {
        if (billingService == null) {
            broadcastItemsUpdated(new ArrayList<>());
            return;
        }
        List<PurchaseData> verificationData = new ArrayList<>();
        String continuationToken = null;
        do {
            Bundle response;
            try {
                response = billingService.a(6, getPackageName(), "inapp", continuationToken);
                if (getResponseCode(response) == 0) {
                    if (!response.containsKey("INAPP_PURCHASE_ITEM_LIST") ||
                            !response.containsKey("INAPP_PURCHASE_DATA_LIST") ||
                            !response.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                        broadcastItemsUpdated(new ArrayList<>());
                        return;
                    }
                    ArrayList<String> data = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatures = response.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    if (data == null || signatures == null) {
                        broadcastItemsUpdated(new ArrayList<>());
                        return;
                    }
                    // Signatures are matched to data by index; a shorter signature list throws,
                    // and the catch returns without sending anything.
                    for (int i = 0; i < data.size(); ++i) {
                        String purchaseData = data.get(i);
                        String signature = signatures.get(i);
                        // An entry is kept only when N.a returns true for it and its purchase
                        // token is not empty.
                        if (N.a(base64Key, purchaseData, signature)) {
                            PurchaseData pdata = new PurchaseData(purchaseData, signature);
                            if (!TextUtils.isEmpty(pdata.token))
                                verificationData.add(pdata);
                        }
                    }
                    // A null or empty token ends the loop after this page.
                    continuationToken = response.getString("INAPP_CONTINUATION_TOKEN");
                } else {
                    broadcastItemsUpdated(new ArrayList<>());
                    return;
                }
            } catch (Throwable exc) {
                return;
            }
        } while (!TextUtils.isEmpty(continuationToken));

        broadcastItemsUpdated(verificationData);
        if (!verificationData.isEmpty()) {
            executor.execute(new PurchasesTask(this, verificationData));
        }
    }

    public final void broadcastConnected() {
        // All three flags must be set; connectRequested is cleared afterwards, so each request
        // gets at most one ACTION_CONNECTED.
        if (connectRequested && serviceDown && ready) {
            b.q.a.b_2.a(this).a(new Intent(ACTION_CONNECTED));
            connectRequested = false;
        }
    }

    /** Queries the details of the promoted item and broadcasts the promotion. */
    public final void queryPromoDetails() {
        // Queries the single promoted item id. A missing binding, a missing or null DETAILS_LIST,
        // or any exception gives zero details, and then nothing is stored or sent.
        String[] ids = {promo.getItemId()};
        PromoDetails[] details;
        if (billingService == null) {
            details = new PromoDetails[0];
        } else {
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Arrays.asList(ids)));
            try {
                Bundle response = billingService.a(6, getPackageName(), "inapp", query);
                if (!response.containsKey("DETAILS_LIST")) {
                    details = new PromoDetails[0];
                } else {
                    ArrayList<String> detailsList = response.getStringArrayList("DETAILS_LIST");
                    if (detailsList == null) {
                        details = new PromoDetails[0];
                    } else {
                        details = new PromoDetails[detailsList.size()];
                        for (int i = 0, n = detailsList.size(); i < n; ++i)
                            details[i] = new PromoDetails(detailsList.get(i));
                    }
                }
            } catch (Throwable exc) {
                details = new PromoDetails[0];
            }
        }
        // The check timestamp is saved only on success, so after a failed query checkPromo finds
        // the interval still passed and can queue the promo again. Only the first detail is used
        // for the intent.
        if (details.length > 0) {
            PrefsStore store = promo.store;
            long now = System.currentTimeMillis();
            store.prefs.edit().putLong("local.promo_check_timestamp", now).apply();
            b.q.a.b_2.a(this).a(new Intent(ACTION_PROMO)
                    .putExtra(EXTRA_ITEM_ID, details[0].sku)
                    .putExtra(EXTRA_TITLE, promo.getTitle(details[0].price))
                    .putExtra(EXTRA_MESSAGE, promo.getMessage(details[0].price))
                    .putExtra(EXTRA_PRICE, details[0].price));
        }
    }

    public final void disconnect() {
        // Clears purchasePending and sets serviceDown before releasing the binding.
        purchasePending = false;
        serviceDown = true;
        // billingService is set to null before unbindService, so repeated calls unbind at most
        // once; any exception from unbinding is ignored.
        if (billingService != null) {
            billingService = null;
            try {
                unbindService(this);
            } catch (Throwable exc) {
            }
        }
    }

    public final void broadcastError(ErrorCode code) {
        // The error is sent as the enum ordinal, so receivers must map it back through
        // ErrorCode.values(), and reordering the enum changes what each number means.
        b.q.a.b_2.a(this).a(new Intent(ACTION_REQUEST_ERROR).putExtra(EXTRA_ERROR_CODE, code.ordinal()));
    }

    public final Account loadAccount() {
        // The email is read from prefs only while no account is cached; it returns null when no
        // email was ever saved.
        if (account == null) {
            String email = prefs.getString("google_sso_logged_email", null);
            if (email != null)
                account = new Account(email, "com.google");
        }
        return account;
    }

    public final void saveLoggedEmail(@NonNull String email) {
        // dataChanged asks the backup system to schedule a backup of the changed prefs; the cached
        // account is then replaced so that loadAccount returns the new one.
        prefs.putString("google_sso_logged_email", email);
        new BackupManager(this).dataChanged();
        account = new Account(email, "com.google");
    }

    /** Broadcasts items updated signal. */
    public final void broadcastItemsUpdated(List<PurchaseData> itemsList) {
        // SKUs keep the list order; an empty list still sends the intent, with an empty array.
        String[] ids = new String[itemsList.size()];
        for (int i = 0, n = itemsList.size(); i < n; ++i)
            ids[i] = itemsList.get(i).sku;
        b.q.a.b_2.a(this).a(new Intent(ACTION_ITEMS_UPDATED)
                .putExtra(EXTRA_GROUP_ID, "iab")
                .putExtra(EXTRA_ITEM_IDS, ids));
    }

    /**
     * Passes the account to credentials.a, lists coupons for this package, and returns their item
     * ids in list order. A null or empty item list, or any exception, gives an empty array, so the
     * result is never null.
     */
    public final String[] queryItemIds(Account account) {
        credentials.a(account);

        String[] nextIds;

        try {
            CouponsApi.Coupons subscriptions = subsClient.coupons();
            String packageName = getPackageName();
            c.d.c.a.a.c.c_2 licenses = subscriptions.list(packageName);
            CouponCollection result = (CouponCollection) licenses.c();
            List<Coupon> items = result.getItems();
            if (items != null && !items.isEmpty()) {
                nextIds = new String[items.size()];
                for (int i = 0; i < nextIds.length; ++i) {
                    nextIds[i] = items.get(i).getItemId();
                }
            } else {
                nextIds = new String[0];
            }
        } catch (IOException | SecurityException exc) {
            nextIds = new String[0];
        } catch (Throwable exc) {
            nextIds = new String[0];
        }
        return nextIds;
    }

    /**
     * Returns FAILED unless a reason entry begins with a number followed by a space. Entries are
     * read from result.a().c(), and each entry's text from entry.c(). The first entry whose
     * trimmed text has a space after its first character decides the result and ends the loop.
     * Entries whose prefix is not a number are skipped.
     */
    public static ErrorCode errorFromResult(c.d.c.a.a.b.b_2 result) {
        if (result.a() == null) return ErrorCode.FAILED;
        List<c.d.c.a.a.b.a_2.a_3> reasons = result.a().c();
        if (reasons == null || reasons.isEmpty()) return ErrorCode.FAILED;
        ErrorCode code = ErrorCode.FAILED;
        for (c.d.c.a.a.b.a_2.a_3 entry : reasons) {
            try {
                String rdata = entry.c().trim();
                int spaceIdx = rdata.indexOf(' ');
                if (spaceIdx > 0) {
                    // Example: "102 used" gives ALREADY_REDEEMED, "101 x" gives INVALID_ARG and
                    // "404 x" stops the loop with FAILED; "abc def" throws NumberFormatException
                    // and the next entry is tried.
                    switch (Integer.parseInt(rdata.substring(0, spaceIdx))) {
                        case 102:
                            code = ErrorCode.ALREADY_REDEEMED;
                            break;
                        case 100:
                        case 101:
                        case 103:
                            code = ErrorCode.INVALID_ARG;
                            break;
                    }
                    break;
                }
            } catch (NumberFormatException nfe) {
            }
        }
        return code;
    }

    public static int getResponseCode(Bundle response) {
        // A missing code counts as 0, which every caller treats as success. A Long is cut down to
        // int, and any other type is logged and thrown as a RuntimeException.
        Object code = response.get("RESPONSE_CODE");
        if (code == null) return 0;
        else if (code instanceof Integer) return (Integer) code;
        else if (code instanceof Long) return (int) ((Long) code).longValue();
        Log.e("PlayIAB::Processor", "Unexpected type for bundle response code: " + code.getClass().getName());
        throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
    }

    /**
     * Sends each purchase's SKU and token in input order to the verify endpoint and matches the
     * response items to the purchases by index. State 0 counts as valid, state 1 as invalid, and
     * any other state as neither. Exceptions, including a response with fewer items than
     * purchases, are ignored and send nothing.
     */
    public final void verifyPurchases(List<PurchaseData> purchaseDataList) {
            TrafficStats.setThreadStatsTag(1);
            AcknowledgePurchaseResponse response;
            InAppRequest request = new InAppRequest();
            request.setItems(new ArrayList<>());
            for (PurchaseData pdata : purchaseDataList) {
                InAppRequestItem item = new InAppRequestItem();
                item.setSku(pdata.sku);
                item.setToken(pdata.token);
                request.getItems().add(item);
            }
            try {
                response = iabClient.verify(getPackageName(), request).c();
                List<PurchaseData> valid = new ArrayList<>();
                List<PurchaseData> invalid = new ArrayList<>();
                for (int i = 0, n = purchaseDataList.size(); i < n; ++i) {
                    List<PurchaseResponseItem> items = response.getItems();
                    PurchaseResponseItem ditem = items.get(i);
                    PurchaseData pdata = purchaseDataList.get(i);
                    switch (ditem.getState()) {
                        case 0:
                            valid.add(pdata);
                            break;
                        case 1:
                            invalid.add(pdata);
                            break;
                    }
                }
                // A changed "iab" list is sent only when fewer purchases are valid than were
                // checked; for example, states 0, 1, 0 for three purchases send the two valid
                // SKUs, while states that are all 0 send nothing.
                if (valid.size() != purchaseDataList.size()) {
                    broadcastItemsUpdated(valid);
                }
            } catch (Throwable exc) {
            }
    }

    /** Maps a Play billing response code to an error code. */
    public static ErrorCode errorFromCode(int code) {
        // Codes not listed, 0 included, map to FAILED; for example 7 gives ALREADY_PURCHASED,
        // while 2 gives FAILED.
        switch (code) {
            case 1:
                return ErrorCode.CANCEL;
            case 3:
                return ErrorCode.UNAVAILABLE;
            case 4:
                return ErrorCode.INVALID_ARG;
            case 7:
                return ErrorCode.ALREADY_PURCHASED;
            default:
                return ErrorCode.FAILED;
        }
    }
}
