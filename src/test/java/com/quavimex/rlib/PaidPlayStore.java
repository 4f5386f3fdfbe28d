/*
 * Stands in for the billing client and answers every implemented call inside the call itself, so a
 * test sees results without waiting on callbacks. Tests fill details and purchases before the code
 * under test queries them. Setup always succeeds, queries return those lists with OK, and
 * consuming reports consumeResponse. Launching a purchase flow pushes the current purchases to the
 * updates listener before it returns OK. Feature checks report unsupported, and the remaining
 * optional calls throw UnsupportedOperationException, so any code that reaches them fails the
 * test.
 */
package com.quavimex.rlib;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener;
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener;
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ExternalOfferAvailabilityListener;
import com.android.billingclient.api.ExternalOfferInformationDialogListener;
import com.android.billingclient.api.ExternalOfferReportingDetailsListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Test-only Play Store that answers "paid": it lists the product details and purchases a test
 * gives it. Only the tests put it in place of the real client; the app never sees it otherwise.
 */
class PaidPlayStore extends BillingClient {
    /**
     * Filled by a test and handed to each product-details response, together with an empty second
     * list.
     */
    final List<ProductDetails> details = new ArrayList<>();
    /**
     * The same list object goes to queryPurchasesAsync callers and to the updates listener when a
     * billing flow launches.
     */
    final List<Purchase> purchases = new ArrayList<>();
    /**
     * A test sets another response code here to make consuming fail, while the purchase token is
     * still echoed back.
     */
    int consumeResponse = BillingResponseCode.OK;
    /**
     * Receives purchase updates; only launchBillingFlow calls it.
     */
    private final PurchasesUpdatedListener listener;

    PaidPlayStore(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Wraps a bare response code in a BillingResult; every answer in this class is built through
     * it.
     */
    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * The listener runs before startConnection returns, so callers never see a pending connection.
     */
    @Override public void startConnection(BillingClientStateListener l) {
        l.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    @Override public void queryProductDetailsAsync(QueryProductDetailsParams p, ProductDetailsResponseListener l) {
        l.onProductDetailsResponse(result(BillingResponseCode.OK), QueryProductDetailsResult.create(details, new ArrayList<>()));
    }

    @Override public void queryPurchasesAsync(QueryPurchasesParams p, PurchasesResponseListener l) {
        l.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases);
    }

    /**
     * Echoes the token from the params so the caller can match the answer to the purchase it
     * consumed.
     */
    @Override public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) {
        l.onConsumeResponse(result(consumeResponse), p.getPurchaseToken());
    }

    @Override public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) {
        l.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
    }

    /**
     * The update arrives while launchBillingFlow is still on the stack. With an empty purchases
     * list, the listener gets OK and an empty list.
     */
    @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams p) {
        listener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases);
        return result(BillingResponseCode.OK);
    }

    /**
     * Always connected and ready, and ending the connection does nothing, so state checks before
     * each call always pass.
     */
    @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
    @Override public boolean isReady() { return true; }
    @Override public void endConnection() {}
    /**
     * Reports every feature as unsupported, so code that checks a feature first skips it.
     */
    @Override public BillingResult isFeatureSupported(String feature) { return result(BillingResponseCode.FEATURE_NOT_SUPPORTED); }
    @Override public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) { throw new UnsupportedOperationException(); }
    @Override public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) { throw new UnsupportedOperationException(); }
    @Override public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { throw new UnsupportedOperationException(); }
    @Override public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) { throw new UnsupportedOperationException(); }
    @Override public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) { throw new UnsupportedOperationException(); }
    @Override public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) { throw new UnsupportedOperationException(); }
    @Override public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) { throw new UnsupportedOperationException(); }
    @Override public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) { throw new UnsupportedOperationException(); }
}
