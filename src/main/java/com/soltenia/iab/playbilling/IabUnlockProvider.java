/*
 * Connects the app's unlock flow to Play Billing, Google sign-in and a remote entitlement API, and
 * reports license grants and purchase outcomes to one optional listener. Several entry points
 * start with connectBilling, whose Promise<Boolean> completes once billing setup settles, and then
 * chain query, purchase or registration steps, mostly on Promise.ASYNC_POOL. Purchases that are
 * found or newly delivered go through registerPurchases. It asks the entitlement service for
 * grants and falls back to grants derived locally when the call fails or there is nothing to send.
 * The stored sign-in email in LocalSettings is shared state read or written by getAccount,
 * needsSignIn, signIn and storeSignedInAccount, and accountLock guards the cached Account.
 */
package com.soltenia.iab.playbilling;

import android.accounts.Account;
import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.TrafficStats;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.GoogleSignInOptionsExtensionParcelable;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import apiclient.ApiClient;
import apiclient.PendingResultWrapper;

import apierrors.ApiResponseException;
import apierrors.ErrorDetails;

import auth.AccountCredential;

import billing.AcknowledgePurchaseResponseListener;
import billing.BroadcastManager;
import billing.ProductDetailsTimeout;
import billing.PurchasesReceiver;
import billing.PurchasesUpdatedListener;
import billing.QueryProductDetailsCallable;
import billing.QueryPurchasesCallable;
import billing.ResponseTimeout;

import billinginternal.BillingLogger;
import billinginternal.ImmutableLists;
import billinginternal.RegularImmutableList;
import billinginternal.UnmodifiableIterator;

import callbacks.ConnectCallbacks;
import callbacks.DeliveredPurchasePeek;
import callbacks.DeliveredPurchaseRegistrar;
import callbacks.EntitlementFunctions;
import callbacks.FallbackGrantFlattener;
import callbacks.FallbackGrantMapper;
import callbacks.FallbackPurchaseConsumer;
import callbacks.FallbackPurchaseFilter;
import callbacks.FallbackPurchaseMapper;
import callbacks.FallbackPurchasePeek;
import callbacks.GrantFlattener;
import callbacks.GrantsCombiner;
import callbacks.InvalidPurchaseConsumer;
import callbacks.InvalidPurchaseFilter;
import callbacks.LicensesReporter;
import callbacks.LicensesUpdateNotifier;
import callbacks.ProductDetailsResponseHandler;
import callbacks.ProductFunctions;
import callbacks.PromoConfig;
import callbacks.PromoDetailsStep;
import callbacks.PurchaseFlowStep;
import callbacks.PurchaseUpdateCompletion;
import callbacks.PurchasedFilter;
import callbacks.PurchasesQueryStep;
import callbacks.PurchasesResponseHandler;
import callbacks.RedeemAction;
import callbacks.RedeemCompletion;
import callbacks.RegisterablePurchaseFilter;
import callbacks.RequestEntryFlattener;
import callbacks.RequestPurchaseFilter;
import callbacks.RestoreCompletion;
import callbacks.RestoreQueryStep;
import callbacks.RestoreRegistrar;
import callbacks.ResumeCompletion;
import callbacks.SignInCompletion;
import callbacks.SignInLauncher;
import callbacks.SignInResultHandler;
import callbacks.SignInTaskListener;
import callbacks.SourceFilter;
import callbacks.StringArrayFactory;
import callbacks.TokenFunctions;

import concurrent.Promise;

import entitlements.EntitlementService;

import functional.Action;
import functional.Mapper;
import functional.MultiValueSink;

import gms.ApiAvailability;

import gmscommon.Checks;
import gmscommon.ObjectHelper;
import gmscommon.TaskResultListener;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import json.JsonParserFactory;

import logging.GmsLogger;

import model.EntitlementEntry;
import model.EntitlementRegistry;
import model.RegisterRequest;
import model.RegisterResponse;

import base.LocalSettings;

import queries.SkuDetailsQueryStep;

import results.StatusPendingResult;

import signin.ResultConverter;
import signin.SignInClient;
import signin.SignInResult;

import signinsupport.SignInLog;
import signinsupport.SignInStore;
import signinsupport.SilentSignInCall;

import tasks.TaskSource;

import transport.NetworkTransport;

import unlock.UnlockProvider;

import util.Tuple;

/**
 * In-App Billing service provider.
 */
public class IabUnlockProvider extends UnlockProvider
        implements AcknowledgePurchaseResponseListener, PurchasesUpdatedListener {

    /**
     * Each grant source pairs its enum name with a group id. exportGrants uses the group id as its
     * key, and matches accepts either spelling.
     */
    public enum UnlockSource {
        PURCHASE("iab"),
        CODE("coupons");

        private final String groupId;

        UnlockSource(String groupId) {
            this.groupId = groupId;
        }

        /**
         * Compares case-insensitively against both the constant name and the group id, so "IAB",
         * "purchase" and "Purchase" all match PURCHASE, while "coupon" matches nothing. A null
         * first argument throws NullPointerException because equalsIgnoreCase is called on it.
         */
        public static boolean matches(String sourceOrGroupId, UnlockSource src) {
            return sourceOrGroupId.equalsIgnoreCase(src.name()) ||
                    sourceOrGroupId.equalsIgnoreCase(src.groupId);
        }

        public final String getGroupId() {
            return groupId;
        }
    }

    public static final Duration refreshInterval = Duration.ofDays(10L);

    /**
     * Default product ids that querySkuDetails uses when it is called with no arguments.
     */
    public static final List<String> licenseProductIds = Arrays.asList(
            "com.soltenia.artflow.license.basic",
            "com.soltenia.artflow.license.pro",
            "com.soltenia.artflow.license.pro.promo");

    /**
     * Shared by all instances and built once when the class loads. It holds a single entry whose
     * values come from setDefaults.
     */
    public static final EntitlementRegistry entitlementRegistry;

    static {
        entitlementRegistry = new EntitlementRegistry();
        EntitlementEntry registration = new EntitlementEntry();
        registration.setDefaults();
        entitlementRegistry.setEntries(Collections.singletonList(registration));
    }

    public final Context context;
    public final LocalSettings preferences;
    /**
     * Wrapped as a synchronized map so it can be shared across threads. querySkuDetails skips the
     * query when every requested id is already a key here.
     */
    public final Map<String, ProductDetails> productDetailsCache =
            Collections.synchronizedMap(new HashMap<>());
    public final Set<String> knownSkus = Collections.synchronizedSet(new HashSet<>());
    public final NetworkTransport serviceConfig = new NetworkTransport();
    public final JsonParserFactory tracker = new JsonParserFactory();
    public final PromoConfig promoConfig;
    public final BillingClientImpl billingClient;
    /**
     * Guards the lazy creation of account and userIdHash in getAccount, and the preference write
     * in storeSignedInAccount.
     */
    public final Object accountLock = new Object();

    /**
     * destroy sets this to null, and while it is null notifyListener and withListener drop every
     * event.
     */
    public UnlockProvider.Listener listener;

    /**
     * onPurchasesUpdated reads this flag and then clears it, so a true value affects only the next
     * update callback.
     */
    public boolean purchasePending;

    public Account account;

    /**
     * Base64 of the SHA-256 digest of the stored email, filled in by getAccount. It stays null
     * when no email is stored or the digest fails.
     */
    public String userIdHash;

    /**
     * Creates the billing client with this instance as its purchases listener and starts
     * connecting at once. When sign-in is needed, it first adopts any account already held by
     * SignInStore. Only if that still leaves no stored email does it try a silent sign-in, whose
     * task is observed by SignInTaskListener. It ends by recording on promoConfig whether an
     * account could be loaded.
     */
    public IabUnlockProvider(@NonNull Context context, @Nullable UnlockProvider.Listener listener) {
        this.context = context;
        this.listener = listener;
        this.preferences = new LocalSettings(context);
        promoConfig = new PromoConfig(context);

        billingClient = new BillingClientImpl(true, context, this);
        connectBilling();

        if (needsSignIn()) {
            Set<Scope> scopes = new HashSet<>();
            Map<Integer, GoogleSignInOptionsExtensionParcelable> optionExtensions = new HashMap<>();
            scopes.add(GoogleSignInOptions.w);
            if (scopes.contains(GoogleSignInOptions.z) && scopes.contains(GoogleSignInOptions.y)) {
                scopes.remove(GoogleSignInOptions.y);
            }
            GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions(
                    3, new ArrayList<>(scopes), null, false, false, false,
                            null, null, optionExtensions, null);
            SignInClient client = new SignInClient(context, googleSignInOptions);
            SignInStore helper = SignInStore.getInstance(context);
            GoogleSignInAccount acc;
            synchronized (helper) {
                acc = helper.account;
            }
            // Persists the email of an account that is already signed in. That can make the second
            // needsSignIn check false and skip the whole silent sign-in block below.
            storeSignedInAccount(acc);
        
            if (needsSignIn()) {
                PendingResultWrapper task;
        
                ApiClient googleSignInStep = client.apiClient;
                Context appContext = client.context;
                GoogleSignInOptions inOptions = client.options;
                // Decides later whether a missing saved result completes at once with a failed
                // status instead of enqueuing a silent sign-in call.
                boolean supportsRetryFlow = client.getImplementation() == 3;
        
                GmsLogger logger = SignInLog.LOGGER;
                logger.debug("silentSignIn()");
                logger.debug("getEligibleSavedSignInResult()");
                Checks.checkNotNull(inOptions);
                SignInStore helper1 = SignInStore.getInstance(appContext);
                GoogleSignInOptions emb;
                synchronized (helper1) {
                    emb = helper1.options;
                }
                SignInResult category01;
        
                // The saved result is eligible only when all of these hold: the saved options have
                // the same m; the requested options have o false; either the requested n is false
                // or both have n set with equal q; and the previously granted scopes include every
                // requested scope.
                if (emb != null) {
                    boolean isMostRecentSignInWithSameOptions = false;
                    if (Objects.equals(emb.m, inOptions.m)) {
                        if (!inOptions.o) {
                            if (!inOptions.n || (emb.n && ObjectHelper.equal(
                                    inOptions.q, emb.q))) {
                                Set<Scope> requestedScopes = new HashSet<>(
                                        new ArrayList<>(inOptions.l));
                                Set<Scope> lastGrantedScopes = new HashSet<>(
                                        new ArrayList<>(emb.l));
                                isMostRecentSignInWithSameOptions = lastGrantedScopes.containsAll(
                                        requestedScopes);
                            }
                        }
                    }
                    if (isMostRecentSignInWithSameOptions) {
                        SignInStore helper2 = SignInStore.getInstance(appContext);
                        GoogleSignInAccount emacc;
                        synchronized (helper2) {
                            emacc = helper2.account;
                        }
                        // The saved account is used only while the current time in seconds is
                        // below its r value minus 300. For example, with r = 10000 it qualifies up
                        // to second 9699 and is rejected from 9700 on.
                        if (emacc != null && !((System.currentTimeMillis()) / 1000
                                >= (long)(emacc.r +
                                -300L))) {
                            category01 = new SignInResult(emacc, Status.p);
                        } else {
                            category01 = null;
                        }
                    } else {
                        category01 = null;
                    }
                } else {
                    category01 = null;
                }
        
                // Each of the three outcomes yields a PendingResultWrapper, so the listener wiring
                // below works the same whichever path was taken. The outcomes are an already
                // completed result for an eligible saved account, an already completed failure, or
                // an enqueued silent sign-in call.
                if (category01 != null) {
                    logger.debug("Eligible saved sign in result found");
                    BasePendingResult result = new StatusPendingResult<>(googleSignInStep);
                    result.f(category01);
                    task = new PendingResultWrapper<>(result);
                } else if (supportsRetryFlow) {
                    // Silent sign-in is not available here, complete with a failed status.
                    SignInResult signInResult = new SignInResult(null, new Status(4, null));
                    BasePendingResult result = new StatusPendingResult<>(googleSignInStep);
                    result.f(signInResult);
                    task = new PendingResultWrapper<>(result);
                } else {
                    // No eligible saved sign in result, try signing in silently.
                    logger.debug("trySilentSignIn()");
                    SilentSignInCall signInOperation = new SilentSignInCall(googleSignInStep, appContext, inOptions);
                    googleSignInStep.enqueue(signInOperation);
                    task = new PendingResultWrapper<>(signInOperation);
                }
        
                ResultConverter logger2 = SignInClient.RESULT_CONVERTER;
                TaskSource<GoogleSignInAccount> taskCompletionSource = new TaskSource<>();
                // The pending result is bridged into taskCompletionSource through
                // TaskResultListener and RESULT_CONVERTER, which lets SignInTaskListener observe
                // the outcome as a task.
                task.addStatusListener(new TaskResultListener(task, taskCompletionSource, logger2));
        
                taskCompletionSource.task.addListener(new SignInTaskListener(this));
            }
        }
        // getAccount also loads the cached account and userIdHash from the stored email, so later
        // signIn calls can see them through the account field.
        promoConfig.hasAccount = getAccount() != null;
    }

    /**
     * Sends the registerable purchases to the entitlement API and returns the grants it reports.
     * Before returning, each purchase whose token is absent from the response goes to
     * InvalidPurchaseConsumer. If the filtered list is empty or any step throws, control falls
     * through to the local fallback. With an empty registerable list the fallback streams are
     * empty too, so the result is an empty set.
     */
    public static Set registerPurchases(IabUnlockProvider provider, List purchases) {
        // Tags network traffic from this thread for TrafficStats before the entitlement call is
        // made.
        TrafficStats.setThreadStatsTag(1);
        Logger.logDebug("Registering purchases via entitlement API");
        List registerable = (List) purchases.stream().filter(new RegisterablePurchaseFilter())
                .collect(Collectors.toList());
        try {
            if (!registerable.isEmpty()) {
                EntitlementService.Entitlements entitlements = provider.createEntitlementsApi();
                String packageName = provider.context.getPackageName();
                RegisterRequest request = createRegisterRequest(registerable);
                EntitlementService.Entitlements.Register register = entitlements.new Register(packageName, request);
                register.prepare();
                RegisterResponse response = register.execute();
                List invalid;
                // An empty entitlement list means no requested purchase was accepted, so every
                // registerable purchase is treated as invalid.
                if (response.getEntitlements().isEmpty()) {
                    Logger.logDebug("Entitlements successfully validated and/or registered - all requested purchases are invalid");
                    invalid = registerable;
                } else {
                    // Collects the tokens named in the response. A registerable purchase whose
                    // token is not in this set counts as invalid.
                    Set validTokens = response.getEntitlements().stream().flatMap(new EntitlementFunctions(0))
                            .map(new TokenFunctions(0)).collect(Collectors.toSet());
                    invalid = (List) registerable.stream().filter(new InvalidPurchaseFilter(validTokens))
                            .collect(Collectors.toList());
                    if (invalid.isEmpty()) {
                        Logger.logDebug("Entitlements successfully validated and/or registered - all purchases valid");
                    } else {
                        Logger.logDebug("Entitlements successfully validated and/or registered");
                    }
                }
                invalid.forEach(new InvalidPurchaseConsumer());
                return getGrants(response);
            }
            Logger.logDebug("Register purchases request with empty purchases list, ignoring");
        } catch (Throwable e) {
            Logger.logException("Registering purchases", e);
        }
        // Fallback path. The registerable list, narrowed again by FallbackPurchaseFilter, is
        // handed to FallbackPurchaseConsumer with this provider. The grants returned below are
        // built from the whole registerable list.
        registerable.stream().filter(new FallbackPurchaseFilter()).peek(new FallbackPurchasePeek())
                .map(new FallbackPurchaseMapper()).forEach(new FallbackPurchaseConsumer(provider));
        return (Set) registerable.stream().flatMap(new FallbackGrantFlattener()).map(new FallbackGrantMapper())
                .collect(Collectors.toSet());
    }

    /**
     * Flattens each entitlement in the response into source and id tuples through GrantFlattener.
     * Collecting into a set removes duplicate grants.
     */
    @NonNull
    public static Set<Tuple<UnlockSource, String>> getGrants(@NonNull RegisterResponse response) {
        return response.getEntitlements().stream().flatMap(new GrantFlattener()).collect(Collectors.toSet());
    }

    /**
     * Keeps the purchases accepted by RequestPurchaseFilter and expands each into request entries
     * with RequestEntryFlattener. registerPurchases calls it only with a non-empty list.
     */
    @NonNull
    public static RegisterRequest createRegisterRequest(@NonNull List purchases) {
        Logger.logDebug("Creating new register entitlement request params from purchases list");
        List entries = (List) purchases.stream().filter(new RequestPurchaseFilter())
                .flatMap(new RequestEntryFlattener()).collect(Collectors.toList());
        RegisterRequest request = new RegisterRequest();
        request.setPurchases(entries);
        return request;
    }

    /**
     * Writes one key per UnlockSource, its group id, so the sink always receives both "iab" and
     * "coupons". Each value holds the grants of that source mapped through
     * EntitlementFunctions(1). An empty grant set still writes both keys, each with an empty
     * array.
     */
    public static void exportGrants(@NonNull Set grants, @NonNull MultiValueSink sink) {
        for (UnlockSource source : UnlockSource.values()) {
            sink.put(source.getGroupId(), (String[]) grants.stream().filter(new SourceFilter(source))
                    .map(new EntitlementFunctions(1)).toArray(new StringArrayFactory()));
        }
    }

    /**
     * Starts the billing connection and sign-in together, then builds three branches: sign-in
     * followed by SignInCompletion; both promises followed by a purchase query and registration;
     * and billing followed by a SKU details query. The first two are joined by GrantsCombiner, and
     * the combined grants go to LicensesReporter. ConnectCallbacks runs once both the SKU stage
     * and the reporting stage finish.
     */
    @Override
    public void connect(@Nullable Activity activity) {
        Logger.logDebug("Connecting unlock provider");
        Promise<Boolean> billingConnect = connectBilling();
        Promise<Boolean> signIn = signIn(activity, false);
        SignInCompletion signInCompletion = new SignInCompletion(this);
        Executor io = Promise.ASYNC_POOL;
        Promise queryPurchases = signIn.thenApplyOn(io, signInCompletion);
        // andTree waits for both billing and sign-in. PurchasesQueryStep runs after both complete,
        // and registration then runs on the pool.
        Promise bootstrap = Promise.andTree(new Promise[] { billingConnect, signIn }, 0, 1)
                .thenCompose(new PurchasesQueryStep(this))
                .thenApplyOn(io, purchases -> registerPurchases(this, (List) purchases));
        Promise[] stages = new Promise[2];
        stages[0] = billingConnect.thenCompose(new SkuDetailsQueryStep(this));
        GrantsCombiner combiner = new GrantsCombiner();
        Promise combined = new Promise<>();
        // Hand-built equivalent of combining two promises. If both inputs already hold results,
        // the combiner runs now, on io when io is non-null or inline otherwise, and an executor
        // rejection becomes an exceptional result. If not, bipush defers it until both inputs
        // complete.
        Object bootstrapResult = bootstrap.result;
        Object purchasesResult;
        if (bootstrapResult != null && (purchasesResult = queryPurchases.result) != null) {
            if (io == null) {
                combined.biApply(bootstrapResult, purchasesResult, combiner, null);
            } else {
                try {
                    io.execute(new Promise.BiApply<>(null, combined, bootstrap, queryPurchases, combiner));
                } catch (Throwable e) {
                    combined.result = Promise.encodeThrowable(e);
                }
            }
        } else {
            bootstrap.bipush(queryPurchases, new Promise.BiApply<>(io, combined, bootstrap, queryPurchases, combiner));
        }
        LicensesReporter reporter = new LicensesReporter(this);
        // Reporting runs on the pool once the combined grants exist. This stage and the SKU stage
        // are the two that the final callback waits for.
        stages[1] = combined.thenAcceptOn(Promise.ASYNC_POOL, reporter);
        Promise.andTree(stages, 0, 1).whenComplete(new ConnectCallbacks(0, this));
    }

    /**
     * Connects billing, runs RestoreQueryStep, registers its result through RestoreRegistrar on
     * the pool, and lets RestoreCompletion report the outcome. No sign-in is requested here.
     */
    @Override
    public void restore() {
        Logger.logDebug("Restoring purchases from purchase history");
        Promise query = connectBilling().thenCompose(new RestoreQueryStep(this));
        RestoreRegistrar registrar = new RestoreRegistrar(this);
        query.thenApplyOn(Promise.ASYNC_POOL, registrar).whenComplete(new RestoreCompletion(this));
    }

    /**
     * Always requests sign-in with redeem set, which starts the sign-in flow even when needsSignIn
     * is false. It then runs RedeemAction and reports the outcome through RedeemCompletion.
     */
    @Override
    public void redeem(String coupon) {
        Logger.logDebug("Initiating redeem flow for coupon " + coupon);
        Promise<Boolean> signedIn = signIn(null, true);
        RedeemAction action = new RedeemAction(this, coupon);
        Executor io = Promise.ASYNC_POOL;
        // Inline form of running an action after a promise. If sign-in finished with a failure,
        // redeemed fails with the same cause and RedeemAction is skipped. If it finished without
        // one, the action runs on io, or inline when io is null. If it has not finished, the
        // action is queued through unipush. A sign-in that completed with false is not a failure
        // here, so the action still runs.
        Object signInResult = signedIn.result;
        Promise redeemed;
        if (signInResult != null) {
            redeemed = new Promise<>();
            Throwable failure;
            if (signInResult instanceof Promise.AltResult
                    && (failure = ((Promise.AltResult) signInResult).ex) != null) {
                redeemed.result = Promise.wrapThrowable(signInResult, failure);
            } else {
                try {
                    if (io != null) {
                        io.execute(new Promise.UniRun<>(null, redeemed, signedIn, action));
                    } else {
                        action.run();
                        redeemed.result = Promise.NIL;
                    }
                } catch (Throwable e) {
                    redeemed.result = Promise.encodeThrowable(e);
                }
            }
        } else {
            redeemed = new Promise<>();
            signedIn.unipush(new Promise.UniRun<>(io, redeemed, signedIn, action));
        }
        redeemed.whenComplete(new RedeemCompletion(this));
    }

    /**
     * Prefetches product details for the promo SKU only when the fetched config marks the promo
     * active. The resulting promise is not observed.
     */
    @Override
    public void remoteConfigFetched() {
        Logger.logDebug("Config fetched, promo is active: " + promoConfig.isPromoActive());
        if (promoConfig.isPromoActive()) {
            Logger.logDebug("Querying promo item details for sku: " +
                    PromoConfig.getPromoSku());
            connectBilling().thenCompose(new PromoDetailsStep(this));
        }
    }

    /**
     * Skips the refresh unless billing is already connected. Unlike connect, it never starts a
     * connection.
     */
    @Override
    public void resume() {
        if (billingClient.isReady()) {
            Logger.logDebug("Purchase query after resume");
            Promise<List<Purchase>> query = queryPurchases();
            Mapper mapper = (Mapper<List, Set>) purchases -> registerPurchases(this, purchases);
            query.thenApplyOn(Promise.ASYNC_POOL, mapper).whenComplete(new ResumeCompletion(this));
        }
    }

    @Override
    public void pause() {
        // do nothing
    }

    /**
     * Only drops the listener, so later notifications through notifyListener and withListener are
     * discarded. The billing client and pending promises are left as they are.
     */
    @Override
    public void destroy() {
        this.listener = null;
    }

    /**
     * PurchaseFlowStep runs only after connectBilling's promise completes. The returned promise is
     * not observed here.
     */
    @Override
    public void purchase(@NonNull Activity activity, String sku) {
        Logger.logDebug("Initiating purchase flow for item " + sku);
        connectBilling().thenCompose(new PurchaseFlowStep(activity, this, sku));
    }

    @Override
    public void onAcknowledgePurchaseResponse(@NonNull BillingResult result) {
        Logger.logResponse(result, "Purchase acknowledged");
    }

    public void onConsumeResponse(@NonNull BillingResult result, @NonNull String purchaseToken) {
        Logger.logResponse(result, "Purchase consumed");
    }

    /**
     * Takes and clears the pending flag first, so only this callback sees it. On success it either
     * reports that nothing was delivered, leaves pending purchases alone, or registers delivered
     * ones on the pool. Any other outcome is mapped to an UnlockProvider.Result.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult result, @Nullable List<Purchase> purchases) {
        Logger.logResponse(result,
                "Purchases updated callback invoked (purchase pending: " + this.purchasePending + ")");
        boolean pending = this.purchasePending;
        this.purchasePending = false;
        int responseCode = result.a;
        if (responseCode == 0 && purchases != null) {
            // An empty success list is reported only when a purchase flow was pending; otherwise
            // it is ignored.
            if (purchases.isEmpty()) {
                if (pending) {
                    Log.e("PlayBilling", "Update purchase flow failed - purchases not delivered or invalid");
                    notifyListener(UnlockProvider.Result.PURCHASES_NOT_FOUND);
                }
            } else {
                // Keeps the purchases PurchasedFilter accepts and calls DeliveredPurchasePeek on
                // each one kept. If none are kept, nothing is registered yet.
                List delivered = purchases.stream().filter(new PurchasedFilter())
                        .peek(new DeliveredPurchasePeek(this)).collect(Collectors.toList());
                if (delivered.isEmpty()) {
                    Logger.logDebug("Purchases are pending");
                } else {
                    Logger.logDebug("Registering newly delivered purchases");
                    // The promise is created already holding the list, so the registrar is
                    // scheduled on the pool at once. PurchaseUpdateCompletion receives the pending
                    // flag captured above.
                    Promise deliveredPurchases = new Promise<>(delivered);
                    DeliveredPurchaseRegistrar registrar = new DeliveredPurchaseRegistrar(this);
                    deliveredPurchases.thenApplyOn(Promise.ASYNC_POOL, registrar)
                            .whenComplete(new PurchaseUpdateCompletion(this, pending));
                }
            }
        } else {
            // A success code with a null list also ends up in the switch and hits the default
            // branch. For example, responseCode 0 with purchases null logs the warning and then
            // reports FAILED.
            if (responseCode == 0) {
                Log.w("PlayBilling", "Purchase update response result OK but list is null");
            }
            switch (result.a) {
                case -3:
                    notifyListener(UnlockProvider.Result.NETWORK);
                    break;
                case -2:
                case -1:
                case 2:
                case 3:
                    notifyListener(UnlockProvider.Result.UNAVAILABLE);
                    break;
                case 1:
                    // canceled by the user
                    break;
                case 4:
                    notifyListener(UnlockProvider.Result.INVALID_ARG);
                    break;
                case 7:
                    notifyListener(UnlockProvider.Result.ALREADY_PURCHASED);
                    break;
                default:
                    notifyListener(UnlockProvider.Result.FAILED);
                    break;
            }
        }
    }

    /**
     * Copies the field once, so a concurrent destroy cannot null it between the check and the
     * call.
     */
    public final void notifyListener(UnlockProvider.Result result) {
        UnlockProvider.Listener l = listener;
        if (l != null) {
            l.onUnlockResult(result);
        }
    }

    /**
     * Same single read as notifyListener, for callers that need more than onUnlockResult.
     */
    public final void withListener(Action<UnlockProvider.Listener> consumer) {
        UnlockProvider.Listener l = listener;
        if (l != null) {
            consumer.accept(l);
        }
    }

    /**
     * Returns a promise that completes with whether billing setup succeeded. When Google Play
     * Services is unavailable, it instead returns a promise that has already failed with
     * UnsupportedOperationException. A ready client completes true at once. Otherwise setup is
     * started, and BillingSetupListener completes the promise.
     */
    public final Promise<Boolean> connectBilling() {
        Promise<Boolean> out = new Promise<>();
        if (ApiAvailability.INSTANCE.isGooglePlayServicesAvailable(context) != 0) {
            UnsupportedOperationException error = new UnsupportedOperationException("Google Play Services unavailable");
            return new Promise<>(new Promise.AltResult(error));
        }
        if (billingClient.isReady()) {
            out.complete(true);
        } else {
            BillingClientImpl client = billingClient;
            BillingSetupListener setupListener = new BillingSetupListener(out);
            // The second readiness check and the checks on client.a all answer through the same
            // setup listener, so the promise still completes on those paths without any binding.
            if (client.isReady()) {
                BillingLogger.info("BillingClient", "Service connection is valid. No need to re-initialize.");
                setupListener.onBillingSetupFinished(com.android.billingclient.api.e_2.i);
            } else if (client.a == 1) {
                BillingLogger.warn("BillingClient", "Client is already in the process of connecting to billing service.");
                setupListener.onBillingSetupFinished(com.android.billingclient.api.e_2.d);
            } else if (client.a == 3) {
                BillingLogger.warn("BillingClient", "Client was already closed and can't be reused. Please create another instance.");
                setupListener.onBillingSetupFinished(com.android.billingclient.api.e_2.j);
            } else {
                // client.a is set to 1 before binding, so a call made meanwhile takes the branch
                // above instead of binding again. It is put back to 0 when binding fails.
                client.a = 1;
                BroadcastManager broadcastManager = client.d;
                IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                filter.addAction("com.android.vending.billing.ALTERNATIVE_BILLING");
                PurchasesReceiver receiver = broadcastManager.receiver;
                Context receiverContext = broadcastManager.context;
                // The registered flag keeps the purchases receiver from being registered more than
                // once across connection attempts.
                if (!receiver.registered) {
                    receiverContext.registerReceiver(receiver.manager.receiver, filter);
                    receiver.registered = true;
                }
                BillingLogger.info("BillingClient", "Starting in-app billing setup.");
                // The new connection object receives the setup listener and is stored on the
                // client before bindService is called.
                client.g = new com.android.billingclient.api.d_2(client, setupListener);
                Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                intent.setPackage("com.android.vending");
                // Only the first resolved service is used, and only when it belongs to
                // com.android.vending and has a class name.
                List<ResolveInfo> services = client.e.getPackageManager().queryIntentServices(intent, 0);
                if (services != null && !services.isEmpty()) {
                    ServiceInfo serviceInfo = services.get(0).serviceInfo;
                    if (serviceInfo != null) {
                        String packageName = serviceInfo.packageName;
                        String className = serviceInfo.name;
                        if ("com.android.vending".equals(packageName) && className != null) {
                            ComponentName component = new ComponentName(packageName, className);
                            Intent bindIntent = new Intent(intent);
                            bindIntent.setComponent(component);
                            bindIntent.putExtra("playBillingLibraryVersion", client.b);
                            // On a successful bind the promise is returned still pending, and
                            // completing it is left to the connection stored in client.g.
                            if (client.e.bindService(bindIntent, client.g, 1)) {
                                BillingLogger.info("BillingClient", "Service was bonded successfully.");
                                return out;
                            }
                            BillingLogger.warn("BillingClient", "Connection to Billing service is blocked.");
                        } else {
                            BillingLogger.warn("BillingClient", "The device doesn't have valid Play Store.");
                        }
                    }
                }
                // Every path that did not bind ends here: no service resolved, null service info,
                // wrong package or missing class name, or bindService returning false.
                client.a = 0;
                BillingLogger.info("BillingClient", "Billing service unavailable on device.");
                setupListener.onBillingSetupFinished(com.android.billingclient.api.e_2.c);
            }
        }
        return out;
    }

    /**
     * Builds the account from the stored email the first time an email is present, and keeps it.
     * While no email is stored it returns null and tries again on the next call.
     */
    @Nullable
    public final Account getAccount() {
        synchronized (accountLock) {
            if (account == null) {
                String email = preferences.getString("google_sso_logged_email", null);
                if (email != null) {
                    account = new Account(email, "com.google");
                    try {
                        MessageDigest sha = MessageDigest.getInstance("SHA-256");
                        byte[] hash = sha.digest(email.getBytes(StandardCharsets.UTF_8));
                        // Base64.DEFAULT wraps lines, so the 32-byte digest becomes 44 characters
                        // followed by a newline.
                        userIdHash = Base64.encodeToString(hash, Base64.DEFAULT);
                    } catch (Throwable e) {
                        Logger.logError("Cannot digest user id", e);
                    }
                }
            }
            return account;
        }
    }

    /**
     * Builds a fresh service client on each call. With no account the builder gets a null
     * credential; otherwise it gets an AccountCredential bound to the account's name.
     */
    public final EntitlementService.Entitlements createEntitlementsApi() {
        Account account = getAccount();
        AccountCredential credential;
        if (account != null) {
            credential = new AccountCredential(context,
                    "audience:server:client_id:YOUR_WEB_CLIENT_ID.apps.googleusercontent.com");
            credential.accountName = account.name;
        } else {
            credential = null;
        }
        EntitlementService.Builder builder = new EntitlementService.Builder(serviceConfig, tracker, credential);
        builder.applicationName = context.getPackageName();
        EntitlementService service = new EntitlementService(builder);
        return service.new Entitlements();
    }

    /**
     * Queries in-app purchases and lets PurchasesResponseHandler complete the returned promise.
     * When the client is not ready or the query is not scheduled, the handler is called directly
     * with an empty list, so it runs on those paths too.
     */
    public final Promise<List<Purchase>> queryPurchases() {
        Promise<List<Purchase>> out = new Promise<>();
        BillingClientImpl client = this.billingClient;
        PurchasesResponseHandler handler = new PurchasesResponseHandler(this, out);
        if (!client.isReady()) {
            BillingResult result = com.android.billingclient.api.e_2.j;
            UnmodifiableIterator emptyIterator = ImmutableLists.EMPTY_ITERATOR;
            handler.onQueryPurchasesResponse(result, RegularImmutableList.EMPTY);
        } else if (TextUtils.isEmpty("inapp")) {
            BillingLogger.warn("BillingClient", "Please provide a valid product type.");
            BillingResult result = com.android.billingclient.api.e_2.e;
            UnmodifiableIterator emptyIterator = ImmutableLists.EMPTY_ITERATOR;
            handler.onQueryPurchasesResponse(result, RegularImmutableList.EMPTY);
        } else if (client.e(new QueryPurchasesCallable(client, "inapp", handler), 30000L,
                new ResponseTimeout(0, handler), client.b()) == null) {
            BillingResult result = client.d();
            UnmodifiableIterator emptyIterator = ImmutableLists.EMPTY_ITERATOR;
            handler.onQueryPurchasesResponse(result, RegularImmutableList.EMPTY);
        }
        return out;
    }

    /**
     * Completes the returned promise with null, without querying, when every id is cached or
     * billing is not ready. Otherwise ProductDetailsResponseHandler completes it. Invalid
     * parameters throw IllegalArgumentException to the caller instead of failing the promise.
     */
    public final Promise<Void> querySkuDetails(String... skus) {
        ArrayList list = new ArrayList<>(Arrays.asList(skus));
        // A call with no ids falls back to the three license ids.
        if (list.isEmpty()) {
            list.addAll(licenseProductIds);
        }
        // The promo SKU is added only when more than one id is requested. querySkuDetails()
        // becomes the three license ids plus the promo SKU, if the promo is active and the SKU is
        // non-empty and not listed yet. querySkuDetails("x") stays a single-id query.
        if (list.size() > 1 && promoConfig.isPromoActive()) {
            if (!TextUtils.isEmpty(PromoConfig.getPromoSku())) {
                if (!list.contains(PromoConfig.getPromoSku())) {
                    list.add(PromoConfig.getPromoSku());
                }
            }
        }
        Promise<Void> out = new Promise<>();
        if (productDetailsCache.keySet().containsAll(list)) {
            Logger.logDebug("Query sku details - already cached");
            out.complete(null);
        } else if (!this.billingClient.isReady()) {
            Logger.logDebug("Query sku details - billing not ready");
            out.complete(null);
        } else {
            Logger.logDebug("Query sku details");
            // Each id becomes a QueryProductDetailsParams.Product through ProductFunctions(0).
            List products = (List) list.stream().map(new ProductFunctions(0)).collect(Collectors.toList());
            QueryProductDetailsParams.Builder builder = new QueryProductDetailsParams.Builder();
            if (products == null || products.isEmpty()) {
                throw new IllegalArgumentException("Product list cannot be empty.");
            }
            HashSet productTypes = new HashSet<>();
            // Every b value other than play_pass_subs is collected, and more than one distinct
            // value makes the request throw.
            for (QueryProductDetailsParams.Product product : (List<QueryProductDetailsParams.Product>) products) {
                if (!"play_pass_subs".equals(product.b)) {
                    productTypes.add(product.b);
                }
            }
            if (productTypes.size() > 1) {
                throw new IllegalArgumentException("All products should be of the same product type.");
            }
            builder.a = ImmutableLists.copyOf(products);
            QueryProductDetailsParams params = new QueryProductDetailsParams(builder);
            BillingClientImpl client = this.billingClient;
            ProductDetailsResponseHandler handler = new ProductDetailsResponseHandler(this, out);
            // Each branch that does not reach the service still calls the handler with an empty
            // list, so the promise completes.
            if (!client.isReady()) {
                handler.onProductDetailsResponse(com.android.billingclient.api.e_2.j, new ArrayList<>());
            } else if (!client.o) {
                BillingLogger.warn("BillingClient", "Querying product details is not supported.");
                handler.onProductDetailsResponse(com.android.billingclient.api.e_2.p, new ArrayList<>());
            } else if (client.e(new QueryProductDetailsCallable(client, params, handler), 30000L,
                    new ProductDetailsTimeout(handler), client.b()) == null) {
                handler.onProductDetailsResponse(client.d(), new ArrayList<>());
            }
        }
        return out;
    }

    /**
     * Depends only on Google Play Services availability; sign-in state is not checked.
     */
    @Override
    public boolean isRedeemSupported() {
        return ApiAvailability.INSTANCE.isGooglePlayServicesAvailable(context) == 0;
    }

    /**
     * Saves the account's n value as the stored email only when both the account and n are
     * non-null, so a null account leaves the stored email unchanged. The backup notification is
     * sent on every call, including calls that write nothing.
     */
    public final void storeSignedInAccount(@Nullable GoogleSignInAccount account) {
        synchronized (accountLock) {
            if (account != null && account.n != null) {
                preferences.appPrefs.edit().putString("google_sso_logged_email", account.n).apply();
            }
        }
        new BackupManager(context).dataChanged();
    }

    /**
     * True only when no email is stored, the local do-not-sign-in flag is unset, and Play Services
     * is available. If any one of these fails, the result is false.
     */
    public final boolean needsSignIn() {
        return preferences.getString("google_sso_logged_email", null) == null &&
                !preferences.getBoolean("local.google_sso_do_not_signin", false) &&
                ApiAvailability.INSTANCE.isGooglePlayServicesAvailable(context) == 0;
    }

    /**
     * Logs each grant, then passes the grants and the stored last full update time, which defaults
     * to 0 when unset, to LicensesUpdateNotifier if a listener is attached.
     */
    public final void reportLicenses(Set<Tuple<UnlockSource, String>> grants) {
        if (grants.isEmpty()) {
            Log.d("PlayBilling", "Licenses synchronized, product unlicensed");
        } else {
            Log.d("PlayBilling", "Licenses synchronized, product licensed via following grants:");
            for (Tuple<UnlockSource, String> grant : grants) {
                Log.d("PlayBilling", "  " + grant.first + " " + grant.second);
            }
        }
        long lastFullUpdate = preferences.localPrefs.getLong("local.last_full_update_instant_seconds", 0L);
        withListener(new LicensesUpdateNotifier(this, grants, lastFullUpdate));
    }

    /**
     * Returns a failed promise when Play Services is unavailable. It resolves at once when the
     * cached account field is set, or when sign-in is not needed and this is not a redeem, and in
     * those cases it finishes any passed activity. Otherwise it launches the sign-in UI and maps
     * SignInHelper's shared result through SignInResultHandler on the pool.
     */
    public final Promise<Boolean> signIn(@Nullable Activity activity, boolean redeem) {
        Context target = activity;
        if (ApiAvailability.INSTANCE.isGooglePlayServicesAvailable(context) != 0) {
            UnsupportedOperationException error = new UnsupportedOperationException("Google Play Services unavailable");
            return new Promise<>(new Promise.AltResult(error));
        }
        // Reads the account field directly rather than calling getAccount, so it relies on the
        // constructor's getAccount call having loaded it. With redeem true and no account, this
        // branch is skipped even when needsSignIn is false.
        if (account != null ||
                (!needsSignIn() && !redeem)) {
            if (activity != null) {
                activity.finish();
            }
            if (account != null) {
                Logger.logDebug("Already signed in");
            } else {
                Logger.logDebug("User have chosen not to sign in");
            }
            // Completes true only when an account is cached. A user who chose not to sign in gets
            // false.
            return new Promise<>(account != null);
        } else {
            if (activity == null) {
                target = context;
            }
            Promise<Pair<GoogleSignInAccount, Boolean>> pendingSignIn = SignInHelper.signInResult;
            Promise signInResult;
            // An activity that implements SignInHost launches the flow itself on its UI thread.
            // Any other context, including the application context used when no activity was
            // given, starts SignInProxy instead.
            if (target instanceof UnlockProvider.SignInHost) {
                Activity host = (Activity) target;
                host.runOnUiThread(new SignInLauncher(host, true));
                signInResult = SignInHelper.signInResult;
            } else {
                target.startActivity(new Intent(target, SignInProxy.class).setFlags(268500992)
                        .putExtra("com.soltenia.iab.play.extra.ONBOARDING", false));
                signInResult = SignInHelper.signInResult;
            }
            SignInResultHandler handler = new SignInResultHandler(this, redeem);
            return signInResult.thenApplyOn(Promise.ASYNC_POOL, handler);
        }
    }

    /**
     * Static logging helpers, all writing under the PlayBilling tag.
     */
    public static final class Logger {

        /**
         * For ApiResponseException it logs the status code and message. When error details are
         * present, it also logs one line per error with its domain, reason and message.
         */
        public static void logException(String message, Throwable t) {
            if (t instanceof ApiResponseException) {
                ApiResponseException e = (ApiResponseException)t;
                if (e.details != null && e.details.getErrors() != null) {
                    Log.e("PlayBilling", message + " response exception " +
                            e.statusCode + " " + e.statusMessage, t);
                    for (ErrorDetails.ErrorInfo d : e.details.getErrors()) {
                        Log.e("PlayBilling", "  " + d.getDomain() +
                                "," + d.getReason() + ": " + d.getMessage());
                    }
                } else {
                    Log.e("PlayBilling", message + " response exception (no details) " +
                            e.statusCode + " " + e.statusMessage, t);
                }
            } else {
                Log.e("PlayBilling", message + " generic exception", t);
            }
        }

        /**
         * When field a is 0, only the message is logged. Otherwise the name from responseCodeName
         * is appended, followed by b when b is not empty.
         */
        public static void logResponse(BillingResult result, String message) {
            if (result.a == 0) {
                Log.d("PlayBilling", message);
            } else {
                if (result.b.isEmpty()) {
                    Log.d("PlayBilling", message + " (response code: " +
                            responseCodeName(result.a) + ")");
                } else {
                    Log.d("PlayBilling", message + " (response code: " +
                            responseCodeName(result.a) + ", " + result.b + ")");
                }
            }
        }

        public static void logDebug(String message) {
            Log.d("PlayBilling", message);
        }

        public static void logError(String message, Throwable t) {
            Log.e("PlayBilling", message, t);
        }

        /**
         * Finds the name by reflection over the fields declared in
         * BillingClient.BillingResponseCode and returns the first whose int value matches. Fields
         * that cannot be read as int are skipped. A code with no match, such as 99, yields
         * "UNKNOWN(99)".
         */
        public static String responseCodeName(int responseCode) {
            Field[] responseFields = BillingClient.BillingResponseCode.class.getDeclaredFields();
            for (Field f : responseFields) {
                try {
                    if (f.getInt(null) == responseCode) {
                        return f.getName();
                    }
                } catch (Throwable ignored) {
                }
            }
            return "UNKNOWN(" + responseCode + ")";
        }
    }
}
