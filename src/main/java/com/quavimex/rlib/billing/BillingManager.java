/*
 * Wraps a single Google Play BillingClient for the whole process: it connects with delayed
 * retries, queries product details and owned purchases for the SKUs given to initializeSKUs, and
 * mirrors each SKU's state, purchase token, purchase time, order id and ProductDetails into
 * per-SKU LiveData maps. Connection runs from the constructor through retryIfNotConnected to
 * onBillingSetupFinished, which builds the live data and queries product details.
 * onProductDetailsResponse then calls refreshPurchasesAsync, which chains an INAPP and a SUBS
 * purchase query, updates the maps and starts a background thread that builds an Inventory for
 * JEngine.onQueryInventoryFinished. Purchase flows start in launchBillingFlow and end in
 * onPurchasesUpdated, which reports through JEngine.onQueryPurchaseFinished. The lists set by
 * initializeSKUs feed every query and every map.
 */
package com.quavimex.rlib.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.quavimex.rlib.JEngine;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The instance is its own purchase listener, connection-state listener, product-details listener
 * and lifecycle observer, so all Play callbacks and the resume refresh run through the methods
 * below and share the same maps and flags.
 */
public class BillingManager
        implements DefaultLifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener, ProductDetailsResponseListener
{
    private static final String TAG = "BillingManager";
    /**
     * Guards connection attempts: retryIfNotConnected takes it before scheduling a
     * startConnection, and onBillingSetupFinished releases it. While it is held, further retry
     * calls schedule nothing, so at most one attempt is pending. getHoldCount counts only the
     * calling thread's holds, so the release in onBillingSetupFinished happens only if that
     * callback runs on the thread that locked.
     */
    private static final ReentrantLock mtx = new ReentrantLock();
    /**
     * Main-looper handler used only to delay startConnection by the current backoff.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile so the unsynchronized first check in getInstance sees a fully built instance once
     * another thread has published it.
     */
    private static volatile BillingManager sInstance = null;
    /**
     * Last response code from onBillingSetupFinished; static so GetBillingResponseCode can read it
     * without an instance. It holds 0 until the first setup result is stored.
     */
    private static int billingSetupResponse = 0;

    /**
     * PURCHASED means bought but not acknowledged yet; processPurchaseList moves it to
     * PURCHASED_AND_ACKNOWLEDGED once the acknowledgement succeeds. Both purchased states count as
     * owned in the inventory, PENDING does not.
     */
    private enum SkuState
    {
        SKU_STATE_UNPURCHASED,
        SKU_STATE_PENDING,
        SKU_STATE_PURCHASED,
        SKU_STATE_PURCHASED_AND_ACKNOWLEDGED
    }

    private Set<String> knownAutoConsumeSKUs;

    public static int GetBillingResponseCode() { return billingSetupResponse; }

    /**
     * Null until initializeSKUs runs; Arrays.asList gives a fixed-size list backed by the caller's
     * array.
     */
    private List<String> knownInappSKUs;
    private List<String> knownSubscriptionSKUs;

    private final BillingClient billingClient;

    /**
     * The retry delay starts at 1 s and doubles after each failed setup, capped at 15 minutes
     * (900000 ms).
     */
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1000L;
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 1000L * 60L * 15L;
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;

    /**
     * Product details count as stale after 4 hours (14400000 ms). The start value of minus 4 hours
     * makes the first staleness check in onActive pass, since any positive elapsedRealtime minus
     * it exceeds the limit.
     */
    private static final long SKU_DETAILS_REQUERY_TIME = 1000L * 60L * 60L * 4L;
    private long skuDetailsResponseTime = -SKU_DETAILS_REQUERY_TIME;

    /**
     * All five maps are keyed by product id and filled together in addSkuLiveData; a SKU missing
     * from skuStateMap is treated as unknown everywhere.
     */
    private final Map<String, MutableLiveData<SkuState>> skuStateMap = new HashMap<>();
    private final Map<String, MutableLiveData<String>> skuPurchaseTokenMap = new HashMap<>();
    private final Map<String, MutableLiveData<Long>> skuPurchaseTimeMap = new HashMap<>();
    private final Map<String, MutableLiveData<String>> skuOrderIdMap = new HashMap<>();
    private final Map<String, MutableLiveData<ProductDetails>> skuDetailsLiveDataMap = new HashMap<>();

    /**
     * Purchases whose consumeAsync call has not returned yet; consumePurchase uses it to skip a
     * second consume of the same purchase.
     */
    private final Set<Purchase> purchaseConsumptionInProcess = new HashSet<>();
    /**
     * True after launchBillingFlow starts a flow, false after initializeLiveData and after every
     * onPurchasesUpdated; onResume reads it to skip refreshing mid-flow.
     */
    private final MutableLiveData<Boolean> billingFlowInProcess = new MutableLiveData<>();

    /**
     * Set on a successful setup and cleared on disconnect; it stops the delayed runnable from
     * reconnecting an already connected client and decides whether initializeSKUs builds live data
     * at once.
     */
    private boolean billingSetupComplete = false;

    /**
     * Builds the client with pending purchases enabled for one-time products and prepaid plans and
     * this object as purchase listener, then schedules the first connection.
     */
    private BillingManager(Activity activity) {
        PendingPurchasesParams params = PendingPurchasesParams.newBuilder().enableOneTimeProducts().enablePrepaidPlans().build();
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases(params)
                .setListener(this)
                .build();
        // The first attempt waits 500 ms, below the 1 s start. On repeated failures the delays run
        // 500, 500, 1000, 2000 ms and so on, because the backoff schedules with the current value
        // before doubling it; a successful setup resets it to 1000 ms.
        reconnectMilliseconds = 500L;
        retryIfNotConnected();
    }

    /**
     * Double-checked locking: only the first call creates the instance, so the activity passed on
     * later calls is ignored.
     */
    public static BillingManager getInstance(Activity activity)
    {
        if (sInstance == null) {
            synchronized(BillingManager.class){
                if (sInstance == null) {
                    sInstance = new BillingManager(activity);
                }
            }
        }
        return sInstance;
    }

    /**
     * Null arrays become empty lists. If setup already finished, live data is built here;
     * otherwise onBillingSetupFinished builds it. A repeat call after setup replaces every map
     * entry with new LiveData objects, so earlier values and observers attached to the old objects
     * no longer receive updates.
     */
    public void initializeSKUs(String[] inappSkus, String[] subscribeSkus, String[] autoConsumeSkus)
    {
        knownInappSKUs = inappSkus == null ? new ArrayList<>() : Arrays.asList(inappSkus);
        knownSubscriptionSKUs = subscribeSkus == null ? new ArrayList<>() : Arrays.asList(subscribeSkus);
        knownAutoConsumeSKUs = new HashSet<>();
        if(autoConsumeSkus != null) {
            knownAutoConsumeSKUs.addAll(Arrays.asList(autoConsumeSkus));
        }

        if(billingSetupComplete) {
            initializeLiveData();
        }
    }

    /**
     * Stores the response code first so GetBillingResponseCode reflects this attempt. On OK it
     * resets the backoff, marks setup complete and builds live data, which starts the
     * product-details query.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult)
    {
        billingSetupResponse = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + billingSetupResponse + " " + debugMessage);
        if (BillingClient.BillingResponseCode.OK == billingSetupResponse) {
            reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
            billingSetupComplete = true;
            initializeLiveData();
        }
        // The lock must be released before the retry below, because retryIfNotConnected schedules
        // nothing while this thread holds it or while tryLock fails.
        try {
            if(mtx.getHoldCount() > 0) {
                mtx.unlock();
            }
        } catch(Exception ex) {
            Log.e(TAG, "onBillingSetupFinished: " + ex.getMessage());
        }
        // A failed setup is reported as a failed inventory query carrying the debug message, then
        // another connection is scheduled with the backoff.
        if (billingSetupResponse != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "onBillingSetupFinished: " + billingResult.getDebugMessage());
            JEngine.onQueryInventoryFinished(false, null,
                    "onBillingSetupFinished: " + billingResult.getDebugMessage());
            retryBillingServiceConnectionWithExponentialBackoff();
        }
    }

    /**
     * Clearing the flag lets the delayed runnable call startConnection again; the retry uses the
     * backoff value left by the last setup, which is 1000 ms after a successful one.
     */
    @Override
    public void onBillingServiceDisconnected()
    {
        billingSetupComplete = false;
        retryBillingServiceConnectionWithExponentialBackoff();
    }

    /**
     * Schedules with the current delay and only then doubles it, e.g. 8000 ms is used now and
     * 16000 ms is stored for the next failure, up to the 900000 ms cap.
     */
    private void retryBillingServiceConnectionWithExponentialBackoff() {
        retryIfNotConnected();
        reconnectMilliseconds =
                Math.min(
                        reconnectMilliseconds * 2,
                        RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    /**
     * Schedules nothing when the calling thread already holds the lock or another thread holds it.
     * The lock taken here stays held until onBillingSetupFinished releases it.
     */
    public void retryIfNotConnected() {
        Log.i(TAG, "retryIfNotConnected() called");
        try {
            if (mtx.getHoldCount() == 0 && mtx.tryLock()) {
                if (!billingSetupComplete) {
                    // The flag is checked again when the delay expires, because setup may have
                    // completed while the runnable was waiting.
                    handler.postDelayed(() -> {
                        if (!billingSetupComplete) {
                            Log.i(TAG, "retryIfNotConnected: billingClient.startConnection();");
                            billingClient.startConnection(BillingManager.this);
                        }
                    }, reconnectMilliseconds);
                }
            }
        } catch(Exception ex) {
            Log.i(TAG, "retryIfNotConnected() exception: " + ex.getMessage());
        }
    }

    /**
     * Called by initializeLiveData to create a set of MutableLiveData for each sku
     * the app knows about, this allows the app to 'know' the sku when setting those
     * MutableLiveData to their correct value later on (as the Billing library doesn't inform
     * us of SKU therefore we need to keep track of them)
     *
     * @param skuList list of skus that correspond to the MutableLiveDatas being generated
     */
    private void addSkuLiveData(List<String> skuList) {
        // Creates one set of five LiveData per SKU; the Billing responses carry only product ids,
        // so these entries are how results are matched back to known SKUs.
        for (String sku : skuList) {
            MutableLiveData<SkuState> skuStateLive = new MutableLiveData<>();
            // onActive runs when the first active observer attaches. Details are requeried only if
            // the last successful response is over 4 hours old: a response at 10 h elapsed and an
            // observer at 13 h gives 3 h, so no query; at 15 h it gives 5 h, so a query. The
            // timestamp is set before querying so other SKUs' observers activating right after do
            // not query again.
            MutableLiveData<ProductDetails> skuDetailsLiveData = new MutableLiveData<ProductDetails>() {
                @Override
                protected void onActive() {
                    if (SystemClock.elapsedRealtime() - skuDetailsResponseTime
                            > SKU_DETAILS_REQUERY_TIME) {
                        skuDetailsResponseTime = SystemClock.elapsedRealtime();
                        Log.v(TAG, "Skus not fresh, requerying");
                        queryProductDetailsAsync();
                    }
                }
            };
            MutableLiveData<String> skuPurchaseTokenLive = new MutableLiveData<>();
            MutableLiveData<Long> skuPurchaseTimeLive = new MutableLiveData<>();
            MutableLiveData<String> skuOrderIdLive = new MutableLiveData<>();
            // put overwrites, so a SKU present in both lists ends up with the objects from the
            // subscription pass, which runs second.
            skuStateMap.put(sku, skuStateLive);
            skuDetailsLiveDataMap.put(sku, skuDetailsLiveData);
            skuPurchaseTokenMap.put(sku, skuPurchaseTokenLive);
            skuPurchaseTimeMap.put(sku, skuPurchaseTimeLive);
            skuOrderIdMap.put(sku, skuOrderIdLive);
        }
    }

    /**
     * This is an internal function that is called immediately after Billing is setup. It
     * initializes the live data that will be used to unblock the UI.
     */
    private void initializeLiveData()
    {
        // In-app SKUs first, then subscriptions; the flow flag gets its first false value before
        // details are requested.
        addSkuLiveData(knownInappSKUs);
        addSkuLiveData(knownSubscriptionSKUs);

        billingFlowInProcess.postValue(false);
        queryProductDetailsAsync();
    }

    /**
     * Sets in the mediator live data whether a sku can be purchased: true when its
     * {@link ProductDetails} are known and it is not already purchased.
     * @param canPurchaseLiveDataMutable The {@link MediatorLiveData} that receives the result.
     * @param skuDetailsLiveData Source 1: The {@link MutableLiveData} that contains the
     * {@link ProductDetails} for a sku.
     * @param skuStateLive Source 2: The {@link MutableLiveData} that contains the {@link SkuState}
     * for a sku.
     */
    private void canPurchaseFromProductDetailsAndPurchaseLiveData(
            MediatorLiveData<Boolean> canPurchaseLiveDataMutable,
            LiveData<ProductDetails> skuDetailsLiveData,
            LiveData<SkuState> skuStateLive) {
        // Details are checked first, so a SKU without ProductDetails is never purchasable whatever
        // its state.
        SkuState skuState = skuStateLive.getValue();
        ProductDetails productDetails = skuDetailsLiveData.getValue();
        if (productDetails == null) {
            canPurchaseLiveDataMutable.setValue(false);
            return;
        }
        // A null state (no purchase query has set it yet) counts as purchasable; PENDING and both
        // purchased states do not.
        if (skuState == null || skuState == SkuState.SKU_STATE_UNPURCHASED) {
            canPurchaseLiveDataMutable.setValue(true);
        } else {
            canPurchaseLiveDataMutable.setValue(false);
        }
    }

    /**
     * Receives the product details queried in {@link #queryProductDetailsAsync()}, stores them
     * in the live data of each known sku and then refreshes the purchases.
     */
    @Override
    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryResult)
    {
        // queryProductDetailsAsync sends two requests, so this runs once for in-app and once for
        // subscription products, and each OK response with details starts its own purchase
        // refresh.
        int billingResponse = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        List<ProductDetails> skuDetailsList = queryResult.getProductDetailsList();
        switch (billingResponse) {
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                // Every failure code is passed to JEngine.onQueryInventoryFinished with success
                // false and no inventory, as is an unrecognized code in the default branch.
                Log.e(TAG, "onProductDetailsResponse: " + billingResponse + " " + debugMessage);
                JEngine.onQueryInventoryFinished(false, null,
                        "onProductDetailsResponse: " + billingResponse + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onProductDetailsResponse: " + billingResponse + " " + debugMessage);
                JEngine.onQueryInventoryFinished(false, null,
                        "onProductDetailsResponse: " + billingResponse + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.OK:
                Log.i(TAG, "onProductDetailsResponse: " + billingResponse + " " + debugMessage);
                // An OK response with no details is reported as a failed inventory query and does
                // not refresh purchases.
                if (skuDetailsList.isEmpty()) {
                    Log.e(TAG,
                            "onProductDetailsResponse: Found null or empty ProductDetails. " +
                                    "Check to see if the SKUs you requested are correctly published " +
                                    "in the Google Play Console.");
                    JEngine.onQueryInventoryFinished(false, null, "Empty sku details list.");
                } else {
                    for (ProductDetails skuDetails : skuDetailsList) {
                        String sku = skuDetails.getProductId();
                        MutableLiveData<ProductDetails> liveData = skuDetailsLiveDataMap.get(sku);
                        if (null != liveData) {
                            // postValue hands the value to the main thread asynchronously, so
                            // getValue may not show it right away;
                            // respondToOnQueryInventoryFinished sleeps for that reason.
                            liveData.postValue(skuDetails);
                        } else {
                            // Details for a product id that has no map entry are dropped.
                            Log.e(TAG, "Unknown sku: " + sku);
                        }
                    }
                    refreshPurchasesAsync();
                }
                break;
            default:
                Log.wtf(TAG, "onProductDetailsResponse: " + billingResponse + " " + debugMessage);
                JEngine.onQueryInventoryFinished(false, null,
                        "onProductDetailsResponse: " + billingResponse + " " + debugMessage);
                break;
        }
        // Only an OK response marks details fresh; any other code resets the time to minus 4 hours
        // so the next onActive requeries.
        if (billingResponse == BillingClient.BillingResponseCode.OK) {
            skuDetailsResponseTime = SystemClock.elapsedRealtime();
        } else {
            skuDetailsResponseTime = -SKU_DETAILS_REQUERY_TIME;
        }
    }

    /**
     * Calls out to Google Play Billing for SKU Details based on the type of Sku
     * The response to this call will occur in {@link #onProductDetailsResponse(BillingResult, QueryProductDetailsResult)}
     */
    private void queryProductDetailsAsync() {
        // Returns early when there are no in-app SKUs, including before initializeSKUs has run.
        if (null == knownInappSKUs || knownInappSKUs.isEmpty()) {
            return;
        }

        // One INAPP product entry per in-app SKU; the result arrives in onProductDetailsResponse.
        ImmutableList.Builder<QueryProductDetailsParams.Product> inappProductList = ImmutableList.builder();
        for (String inappSku : knownInappSKUs) {
            inappProductList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(inappSku)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
        }

        ImmutableList<QueryProductDetailsParams.Product> productList = inappProductList.build();
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder().setProductList(productList).build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, this);

        // A second, separate request lists the subscription SKUs with type SUBS and also answers
        // to onProductDetailsResponse.
        ImmutableList.Builder<QueryProductDetailsParams.Product> subProductList = ImmutableList.builder();
        for (String subSku : knownSubscriptionSKUs) {
            subProductList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(subSku)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build());
        }

        productList = subProductList.build();
        queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder().setProductList(productList).build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
    }

    /**
     * Refreshes the purchases whenever the app is brought to the foreground, unless billing
     * is not set up yet or a billing flow is in process.
     */
    @Override
    public void onResume(LifecycleOwner owner)
    {
        // Does nothing until setup completes. A null flag, before initializeLiveData posts false,
        // counts as no flow running.
        Log.d(TAG, "ON_RESUME");
        Boolean inProcess = billingFlowInProcess.getValue();
        // Skip the refresh while a billing flow is in process.
        if(billingSetupComplete) {
            // While a flow is running its result comes through onPurchasesUpdated, so a refresh
            // here is skipped.
            if (inProcess != null && inProcess) {
                return;
            }
            refreshPurchasesAsync();
        }
    }

    /**
     * Queries the existing purchases for both the inapp and subscription SKUs, updates the
     * sku states from them and then reports the inventory.
     */
    public void refreshPurchasesAsync() {
        // The SUBS query starts only from the INAPP callback, so the two run in order; a failure
        // in either reports a failed inventory and stops, and the inventory is built only after
        // both succeed.
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, purchaseList) -> {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.e(TAG, "Problem getting InApp products: " + billingResult.getDebugMessage());
                        JEngine.onQueryInventoryFinished(false, null,
                                "Problem getting InApp products: " + billingResult.getDebugMessage());
                        return;
                    }
                    // Passing the known in-app list resets every in-app SKU absent from the
                    // results to unpurchased with empty token, zero time and empty order id.
                    processPurchaseList(purchaseList, knownInappSKUs);
                    billingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                            (subscriptionResult, subscriptionPurchaseList) -> {
                                if (subscriptionResult.getResponseCode()
                                        != BillingClient.BillingResponseCode.OK) {
                                    Log.e(TAG, "Problem getting subscriptions: " + subscriptionResult.getDebugMessage());
                                    JEngine.onQueryInventoryFinished(false, null,
                                            "Problem getting subscriptions: " + subscriptionResult.getDebugMessage());
                                    return;
                                }
                                processPurchaseList(subscriptionPurchaseList, knownSubscriptionSKUs);
                                respondToOnQueryInventoryFinished();
                            });
                });
        // Logs right after sending the first query, before any result has arrived.
        Log.d(TAG, "Refreshing purchases started.");
    }

    /**
     * Runs on a new thread because it sleeps. Each SKU gets up to five tries, each starting with a
     * 1 s sleep, and is added once all five of its LiveData hold values: three ready SKUs take
     * about 3 s, and a SKU never complete is left out after about 5 s.
     */
    private void respondToOnQueryInventoryFinished() {
        // the reason for sleep is to give time for LiveData to update
        new Thread(() -> {
            Log.w(TAG, "respondToOnQueryInventoryFinished()");
            Inventory result = new Inventory();
            // SKUs are visited in in-app then subscription order; a SKU in both lists is visited,
            // and can be added, twice.
            for (String sku : Stream.concat(knownInappSKUs.stream(), knownSubscriptionSKUs.stream()).collect(Collectors.toList())) {
                for (int tries = 0; tries < 5; tries++) {
                    try {
                        Thread.sleep(1000L);
                    } catch (Exception ex) {
                        Log.w(TAG, "respondToOnQueryInventoryFinished() sleep interrupted");
                    }
                    final LiveData<ProductDetails> skuDetailsLiveData = skuDetailsLiveDataMap.get(sku);
                    if (skuDetailsLiveData == null) {
                        Log.w(TAG, "respondToOnQueryInventoryFinished skuDetailsLiveData is NULL");
                        continue;
                    }
                    if (skuDetailsLiveData.getValue() == null) {
                        Log.w(TAG, "respondToOnQueryInventoryFinished skuDetailsLiveData.getValue() for " + sku + " is NULL.");
                        continue;
                    }
                    final LiveData<SkuState> skuStateLiveData = skuStateMap.get(sku);
                    final LiveData<String> skuPurchaseTokenLiveData = skuPurchaseTokenMap.get(sku);
                    final LiveData<Long> skuPurchaseTimeLiveData = skuPurchaseTimeMap.get(sku);
                    final LiveData<String> skuOrderIdLiveData = skuOrderIdMap.get(sku);
                    if (skuStateLiveData == null || skuPurchaseTokenLiveData == null ||
                            skuPurchaseTimeLiveData == null || skuOrderIdLiveData == null
                    ) {
                        Log.w(TAG, "respondToOnQueryInventoryFinished " + sku + " is NULL, check you have added it to all the maps etc.");
                        continue;
                    }
                    // Token, time and order id are non-null for unpurchased SKUs because
                    // setSkuState writes "", 0 and "" instead of null; purchased SKUs get real
                    // values from setSkuStateFromPurchase.
                    if (skuStateLiveData.getValue() == null) {
                        Log.w(TAG, "respondToOnQueryInventoryFinished " + sku + "-skuState is NULL, check you have added it to all the maps etc.");
                        continue;
                    }
                    if (skuPurchaseTokenLiveData.getValue() == null) {
                        Log.w(TAG, "respondToOnQueryInventoryFinished " + sku + "-skuPurchaseToken is NULL, check you have added it to all the maps etc.");
                        continue;
                    }
                    if (skuPurchaseTimeLiveData.getValue() == null) {
                        Log.w(TAG, "respondToOnQueryInventoryFinished " + sku + "-skuPurchaseTime is NULL, check you have added it to all the maps etc.");
                        continue;
                    }
                    if (skuOrderIdLiveData.getValue() == null) {
                        Log.w(TAG, "respondToOnQueryInventoryFinished " + sku + "-skuOrderId is NULL, check you have added it to all the maps etc.");
                        continue;
                    }
                    // Both purchased states count as owned, whether or not acknowledgement has
                    // gone through.
                    boolean isPurchased =
                            SkuState.SKU_STATE_PURCHASED == skuStateLiveData.getValue()
                                    || SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED == skuStateLiveData.getValue();
                    Log.w(TAG, "respondToOnQueryInventoryFinished " + sku + ": " + skuStateLiveData.getValue().name());
                    RSkuDetails skuDetails = new RSkuDetails(
                            skuDetailsLiveData.getValue(),
                            skuPurchaseTokenLiveData.getValue(),
                            skuPurchaseTimeLiveData.getValue(),
                            skuOrderIdLiveData.getValue(),
                            isPurchased);
                    result.addSkuDetails(skuDetails);
                    // Stops retrying this SKU once its details have been added.
                    break;
                }
            }
            // Reported as success even when some SKUs were skipped; those are simply missing from
            // the inventory.
            JEngine.onQueryInventoryFinished(true, result, "");
        }).start();
    }

    /**
     * Queries current purchases and consumes the first one whose product list contains the SKU.
     * With no match, or a failed query, it only returns or logs, and no consume result is
     * reported.
     */
    public void consumeInAppPurchase(String sku) {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                (result, list) -> {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.e(TAG, "Problem getting purchases: " + result.getDebugMessage());
                        return;
                    }
                    for (Purchase purchase : list) {
                        for (String purchaseSku : purchase.getProducts()) {
                            if (purchaseSku.equals(sku)) {
                                consumePurchase(purchase);
                                return;
                            }
                        }
                    }
                });
    }

    /**
     * Writes a state for every known product of the purchase; unknown ones are logged and skipped.
     * Only PURCHASED also stores token, purchase time and order id; PENDING and UNSPECIFIED_STATE
     * change the state alone.
     */
    private void setSkuStateFromPurchase(Purchase purchase) {
        for (String purchaseSku : purchase.getProducts()) {
            final MutableLiveData<SkuState> skuStateLiveData = skuStateMap.get(purchaseSku);
            final MutableLiveData<String> skuPurchaseTokenLiveData = skuPurchaseTokenMap.get(purchaseSku);
            final MutableLiveData<Long> skuPurchaseTimeLiveData = skuPurchaseTimeMap.get(purchaseSku);
            final MutableLiveData<String> skuOrderIdLiveData = skuOrderIdMap.get(purchaseSku);
            if (null == skuStateLiveData) {
                Log.e(TAG,
                        "Unknown SKU " + purchaseSku
                                + ". Check to make sure SKU matches SKUS in the Play developer console.");
                continue;
            }
            switch (purchase.getPurchaseState()) {
                case Purchase.PurchaseState.PENDING:
                    skuStateLiveData.postValue(SkuState.SKU_STATE_PENDING);
                    break;
                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                    skuStateLiveData.postValue(SkuState.SKU_STATE_UNPURCHASED);
                    break;
                case Purchase.PurchaseState.PURCHASED:
                    if (purchase.isAcknowledged()) {
                        skuStateLiveData.postValue(SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
                    } else {
                        skuStateLiveData.postValue(SkuState.SKU_STATE_PURCHASED);
                    }
                    if (null != skuPurchaseTokenLiveData) {
                        skuPurchaseTokenLiveData.postValue(purchase.getPurchaseToken());
                    }
                    if (null != skuPurchaseTimeLiveData) {
                        skuPurchaseTimeLiveData.postValue(purchase.getPurchaseTime());
                    }
                    if (null != skuOrderIdLiveData) {
                        skuOrderIdLiveData.postValue(purchase.getOrderId());
                    }
                    break;
                default:
                    Log.e(TAG, "Purchase in unknown state: " + purchase.getPurchaseState());
            }
        }
    }

    /**
     * Null token or order id and a zero time are stored as "", "" and 0L, so the inventory
     * builder's null checks pass for unpurchased SKUs.
     */
    private void setSkuState(String sku, SkuState state, String purchaseToken, long purchaseTime, String orderId) {
        final MutableLiveData<SkuState> skuStateLiveData = skuStateMap.get(sku);
        final MutableLiveData<String> skuPurchaseTokenLiveData = skuPurchaseTokenMap.get(sku);
        final MutableLiveData<Long> skuPurchaseTimeLiveData = skuPurchaseTimeMap.get(sku);
        final MutableLiveData<String> skuOrderIdLiveData = skuOrderIdMap.get(sku);
        if (null != skuStateLiveData) {
            skuStateLiveData.postValue(state);
            if (purchaseToken != null && null != skuPurchaseTokenLiveData) {
                skuPurchaseTokenLiveData.postValue(purchaseToken);
            } else {
                skuPurchaseTokenLiveData.postValue("");
            }
            if (purchaseTime != 0 && null != skuPurchaseTimeLiveData) {
                skuPurchaseTimeLiveData.postValue(purchaseTime);
            } else {
                skuPurchaseTimeLiveData.postValue(0L);
            }
            if (orderId != null && null != skuOrderIdLiveData) {
                skuOrderIdLiveData.postValue(orderId);
            } else {
                skuOrderIdLiveData.postValue("");
            }
        } else {
            Log.e(TAG,
                    "Unknown SKU " + sku
                            + ". Check to make sure SKU matches SKUS in the Play developer console.");
        }
    }

    /**
     * Takes purchases and updates {@link #skuStateMap} to store the SKUs pulled from them,
     * acknowledging purchased ones that are not acknowledged yet.
     * {@link #setSkuStateFromPurchase(Purchase)}
     *
     * @param purchaseList The purchases to process; may be null.
     * @param skusToUpdate SKUs that are set to unpurchased when none of the purchases contains
     * them; may be null.
     */
    private void processPurchaseList(List<Purchase> purchaseList,
            List<String> skusToUpdate) {
        // Collects the known SKUs found in the purchases so that afterwards only the remaining
        // ones in skusToUpdate are reset. Example: known [a, b] and one purchase of a leaves a as
        // set from the purchase and resets b to unpurchased.
        HashSet<String> updatedSkus = new HashSet<>();
        if (purchaseList != null) {
            for (Purchase purchase : purchaseList) {
                for (String purchaseSku : purchase.getProducts()) {
                    MutableLiveData<SkuState> skuStateLiveData = skuStateMap.get(purchaseSku);
                    if (skuStateLiveData == null) {
                        Log.e(TAG,
                                "Unknown SKU " + purchaseSku
                                        + ". Check to make sure SKU matches SKUS in the Play developer console.");
                    } else {
                        updatedSkus.add(purchaseSku);
                    }
                }
                // A PURCHASED purchase is first shown as PURCHASED, or as acknowledged if Play
                // says so; an unacknowledged one is then acknowledged.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    setSkuStateFromPurchase(purchase);
                    if (!purchase.isAcknowledged()) {
                        final AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                billingResult -> {
                                    // The acknowledged state is set only on an OK result;
                                    // otherwise the SKUs stay PURCHASED, which still counts as
                                    // owned.
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        for(String purchaseSku : purchase.getProducts()) {
                                            setSkuState(
                                                purchaseSku,
                                                SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED,
                                                purchase.getPurchaseToken(),
                                                purchase.getPurchaseTime(),
                                                purchase.getOrderId());
                                        }
                                    }
                                });
                    }
                } else {
                    setSkuStateFromPurchase(purchase);
                }
            }
        } else {
            Log.d(TAG, "Empty purchase list.");
        }
        // onPurchasesUpdated passes null here, so SKUs absent from that update keep their state.
        if(skusToUpdate != null) {
            for (String sku : skusToUpdate) {
                if (!updatedSkus.contains(sku)) {
                    setSkuState(sku, SkuState.SKU_STATE_UNPURCHASED, null, 0, null);
                }
            }
        }
    }

    /**
     * Internal call only. Consumes the purchase and reports the result. If the purchase is
     * already being consumed, does nothing.
     *
     * @param purchase purchase to consume
     */
    private void consumePurchase(Purchase purchase) {
        // weak check to make sure we're not already consuming the sku
        if (purchaseConsumptionInProcess.contains(purchase)) {
            // already consuming
            return;
        }
        // The entry is removed in the callback on success and on failure, so the same purchase can
        // be consumed again after a failed attempt.
        purchaseConsumptionInProcess.add(purchase);

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        // On success each product returns to UNPURCHASED while keeping the consumed purchase's
        // token, time and order id, and success is reported; a failure is reported as false
        // without changing state.
        billingClient.consumeAsync(consumeParams, (billingResult, s) -> {
            purchaseConsumptionInProcess.remove(purchase);
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Consumption successful. Delivering entitlement.");
                for (String purchaseSku : purchase.getProducts()) {
                    setSkuState(
                            purchaseSku,
                            SkuState.SKU_STATE_UNPURCHASED,
                            purchase.getPurchaseToken(),
                            purchase.getPurchaseTime(),
                            purchase.getOrderId());
                }
                JEngine.onQueryConsumeFinished(true);
            } else {
                JEngine.onQueryConsumeFinished(false);
                Log.e(TAG, "Error while consuming: " + billingResult.getDebugMessage());
            }
            Log.d(TAG, "End consumption flow.");
        });
    }

    /**
     * Launch the billing flow. This will launch an external Activity for a result, so it requires
     * an Activity reference. The offer whose base plan ID matches is the one that is bought.
     *
     * @param activity active activity to launch our billing flow from
     * @param productId SKU (product ID) to be bought.
     * @param basePlanId SKU (product base plan ID) to be bought.
     */
    public void launchBillingFlow(Activity activity,
                                  String productId,
                                  String basePlanId,
                                  boolean forwardPurchase)
    {
        // An unknown SKU returns without logging; a SKU whose details have not arrived logs and
        // returns, and neither case reports to JEngine.
        LiveData<ProductDetails> skuDetailsLiveData = skuDetailsLiveDataMap.get(productId);
        if (null == skuDetailsLiveData) {
            return;
        }
        ProductDetails productDetails = skuDetailsLiveData.getValue();
        if (null == productDetails) {
            Log.e(TAG, "ProductDetails not found for: " + productId);
            return;
        }

        // Takes the offer token of the first subscription offer whose base plan id equals
        // basePlanId; with no match the token stays empty and the flow is not launched.
        String offerToken = "";
        int nn = productDetails.getSubscriptionOfferDetails().size();
        for(int i = 0; i < nn; i++) {
            String basePlanIdFound = productDetails
                    .getSubscriptionOfferDetails()
                    .get(i)
                    .getBasePlanId();
            if (basePlanIdFound.equals(basePlanId)) {
                offerToken = productDetails
                        .getSubscriptionOfferDetails()
                        .get(i)
                        .getOfferToken();
                break;
            }
        }
        if(offerToken.isEmpty()) {
            Log.e(TAG, "offer_token not found for: " + productId);
            return;
        }

        final BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
        List<BillingFlowParams.ProductDetailsParams> pdp = new ArrayList<>();
        pdp.add(BillingFlowParams.ProductDetailsParams
                .newBuilder()
                .setProductDetails(productDetails)
                .setOfferToken(offerToken)
                .build());
        billingFlowParamsBuilder.setProductDetailsParamsList(pdp);

        final BillingResult billingResult =
                billingClient.launchBillingFlow(activity, billingFlowParamsBuilder.build());

        // Only a successful launch marks a flow in process; onPurchasesUpdated clears the mark
        // when the flow ends. A failed launch is logged only.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            billingFlowInProcess.postValue(true);
        } else {
            Log.e(TAG, "Billing failed: + " + billingResult.getDebugMessage());
        }
    }

    /**
     * Returns whether a billing flow is in process.
     */
    public LiveData<Boolean> getBillingFlowInProcess() {
        // Returns the live object itself, so observers see each value posted by launchBillingFlow,
        // initializeLiveData and onPurchasesUpdated.
        return billingFlowInProcess;
    }

    /**
     * Listener to the updates that happen when purchases list was updated or purchase flow
     * has completed.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        // success stays true only for OK with a non-null list; it does not look at purchase state,
        // so a pending purchase is still reported with success true.
        boolean success = true;
        String error = "";
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                error = "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys.";
                Log.e(TAG, error);
                success = false;
                break;
            case BillingClient.BillingResponseCode.OK:
                if (purchases == null) {
                    error = "Null Purchase List Returned from OK response!";
                    Log.d(TAG, error);
                    success = false;
                } else {
                    // Null as the second argument keeps SKUs not in this update from being reset
                    // to unpurchased.
                    processPurchaseList(purchases, null);
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                error = "onPurchasesUpdated: User canceled the purchase";
                Log.i(TAG, error);
                success = false;
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                error = "onPurchasesUpdated: The user already owns this item";
                Log.i(TAG, error);
                success = false;
                break;
            default:
                success = false;
                Log.d(TAG, "BillingResult [" + billingResult.getResponseCode() + "]: "
                        + billingResult.getDebugMessage());
        }
        // The flow mark is cleared for every response code, success or not.
        billingFlowInProcess.postValue(false);
        String productId = "";
        String purchaseToken = "";
        // Only the first product of the first purchase is reported; with no purchases the product
        // id and token are sent as empty strings.
        if(purchases != null && !purchases.isEmpty() && !purchases.get(0).getProducts().isEmpty()) {
            productId = purchases.get(0).getProducts().get(0);
            purchaseToken = purchases.get(0).getPurchaseToken();
        }
        JEngine.onQueryPurchaseFinished(productId, purchaseToken, success, error);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
    }
}
