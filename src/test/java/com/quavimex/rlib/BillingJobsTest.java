/*
 * Drives the purchase calls on JMainActivity (IAPQueryInventoryData, IAPPurchaseProduct,
 * IAPConsumeProduct) and checks which JEngine callbacks they produce, as recorded by EngineCalls.
 * Before each test, BillingManager's singleton and lock are reset by reflection, a fresh activity
 * is launched, and the recorded calls are cleared so that only the test's own calls count. Tests
 * without paidStore run against the client BillingManager builds itself, whose setup fails.
 * paidStore swaps in PaidPlayStore with two products and one purchase. The paid tests query and
 * idle the looper before they purchase or consume.
 */
package com.quavimex.rlib;

import static com.quavimex.rlib.JMainActivityStartTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.quavimex.rlib.billing.BillingManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The purchase jobs that the engine starts through JMainActivity, with and without a Play Store. */
@RunWith(RobolectricTestRunner.class)
public class BillingJobsTest {
    /**
     * A subscription in the JSON form that ProductDetails parses, with one base plan, monthly,
     * priced in micros: 1990000 micros is 1.99.
     */
    private static final String PRO = "{\"productId\":\"pro\",\"type\":\"subs\",\"title\":\"Pro\",\"name\":\"Pro\","
        + "\"description\":\"Everything\",\"subscriptionOfferDetails\":[{\"basePlanId\":\"monthly\",\"offerIdToken\":\"offer-1\","
        + "\"pricingPhases\":[{\"priceAmountMicros\":1990000,\"priceCurrencyCode\":\"EUR\",\"formattedPrice\":\"1.99\","
        + "\"billingPeriod\":\"P1M\",\"recurrenceMode\":1,\"billingCycleCount\":0}],\"offerTags\":[]}]}";
    /**
     * A one-time product, whose price sits in oneTimePurchaseOfferDetails rather than in
     * subscription offers.
     */
    private static final String COINS = "{\"productId\":\"coins\",\"type\":\"inapp\",\"title\":\"Coins\",\"name\":\"Coins\","
        + "\"description\":\"Coins\",\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":990000,\"priceCurrencyCode\":\"EUR\","
        + "\"formattedPrice\":\"0.99\"}}";
    /**
     * An acknowledged purchase of pro only; its token tok-1 is what the purchase report carries,
     * and no purchase of coins exists.
     */
    private static final String PRO_PURCHASE = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.quavimex.mimind\","
        + "\"productIds\":[\"pro\"],\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"tok-1\",\"acknowledged\":true}";

    private JMainActivity activity;

    /**
     * BillingManager keeps its singleton, lock and client in private fields, so the tests reach
     * them by reflection.
     */
    private static Field field(String name) throws Exception {
        Field f = BillingManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A new BillingManager per test, as in a new process; the activity's resume creates it. */
    @Before
    public void start() throws Exception {
        // Without this reset, the manager from an earlier test, with its client and state, would
        // carry over into this one.
        field("sInstance").set(null, null);
        // The lock is static and reentrant, so an earlier test may leave it held by this thread;
        // it is released once per hold until this thread no longer owns it.
        ReentrantLock lock = (ReentrantLock) field("mtx").get(null);
        while (lock.isHeldByCurrentThread()) lock.unlock();
        activity = launch();
        // Launching makes engine calls of its own; clearing after launch keeps them out of the
        // assertions.
        EngineCalls.clear();
    }

    private PaidPlayStore paidStore() throws Exception {
        BillingManager manager = BillingManager.getInstance(activity);
        PaidPlayStore store = new PaidPlayStore(manager);
        // ProductDetails has no public constructor; its private String constructor parses the JSON
        // above.
        Constructor<ProductDetails> details = ProductDetails.class.getDeclaredConstructor(String.class);
        details.setAccessible(true);
        store.details.add(details.newInstance(PRO));
        store.details.add(details.newInstance(COINS));
        store.purchases.add(new Purchase(PRO_PURCHASE, "signature"));
        // Replacing billingClient sends the manager's queries, purchases and consumes to
        // PaidPlayStore instead of a store connection.
        field("billingClient").set(manager, store);
        return store;
    }

    /**
     * Runs the main-looper tasks that fall due within the given time, so that posted billing
     * callbacks run.
     */
    private static void runFor(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void queryWithoutAPlayStoreReportsFailure() {
        activity.IAPQueryInventoryData("coins", "pro");
        runFor(1000);
        // The failed setup is reported as false with a null inventory, and the line ends with the
        // setup error text.
        List<String> report = EngineCalls.await("onQueryInventoryFinished");
        assertTrue(report.get(0), report.get(0).startsWith("onQueryInventoryFinished false null onBillingSetupFinished: "));
    }

    @Test
    public void purchaseAndConsumeWithoutAPlayStoreReportNothing() {
        activity.IAPPurchaseProduct("pro", "monthly", true);
        activity.IAPConsumeProduct("pro");
        runFor(1000);
        // Unlike the query, purchase and consume without a connected store give the engine no
        // report at all.
        assertTrue(EngineCalls.of("onQueryPurchaseFinished").isEmpty());
        assertTrue(EngineCalls.of("onQueryConsumeFinished").isEmpty());
    }

    @Test
    public void paidQueryReportsTheInventory() throws Exception {
        paidStore();
        activity.IAPQueryInventoryData("coins", "pro");
        runFor(1000);
        List<String> report = EngineCalls.await("onQueryInventoryFinished");
        // The inventory is passed as an object, so the line shows its default toString of class
        // name and hash.
        assertTrue(report.get(0), report.get(0).startsWith("onQueryInventoryFinished true com.quavimex.rlib.billing.Inventory@"));
    }

    @Test
    public void paidPurchaseOfABasePlanReportsTheProduct() throws Exception {
        paidStore();
        activity.IAPQueryInventoryData("coins", "pro");
        runFor(1000);
        activity.IAPPurchaseProduct("pro", "yearly", true); // no such base plan: no flow
        assertTrue(EngineCalls.of("onQueryPurchaseFinished").isEmpty());
        activity.IAPPurchaseProduct("pro", "monthly", true);
        // The report arrives without idling the looper and carries the product, tok-1 from
        // PRO_PURCHASE, and true.
        assertEquals(List.of("onQueryPurchaseFinished pro tok-1 true "), EngineCalls.of("onQueryPurchaseFinished"));
    }

    @Test
    public void paidConsumeReportsItsResult() throws Exception {
        PaidPlayStore store = paidStore();
        activity.IAPQueryInventoryData("coins", "pro");
        runFor(1000);
        activity.IAPConsumeProduct("coins"); // not among the purchases: nothing to consume
        activity.IAPConsumeProduct("pro");
        // The first consume of pro has already reported true; with ERROR set, the next consume
        // reports false, which gives two reports in call order.
        store.consumeResponse = com.android.billingclient.api.BillingClient.BillingResponseCode.ERROR;
        activity.IAPConsumeProduct("pro");
        assertEquals(List.of("onQueryConsumeFinished true", "onQueryConsumeFinished false"), EngineCalls.of("onQueryConsumeFinished"));
    }
}
