/*
 * Combines a Play Billing ProductDetails with purchase data supplied by the caller into one value
 * object. Every field is set only in the constructor and read back through getters, and only the
 * price needs to be derived.
 */
package com.quavimex.rlib.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

public class RSkuDetails {
    private final String sku;
    private final String type;
    private String price;
    private final String title;
    private final String description;
    private final String purchaseToken;
    private final long purchaseTime;
    private final String orderId;
    private final boolean hasPurchased;

    public RSkuDetails(ProductDetails pd,
                       String purchaseToken, long purchaseTime,
                       String orderId,
                       boolean hasPurchased) {
        sku = pd.getProductId();
        type = pd.getProductType();
        // The price stays at this default when the type is neither INAPP nor SUBS, or when a
        // subscription has no offers.
        price = "";
        if (type.equals(BillingClient.ProductType.INAPP)) {
            // A one-time product has a single offer, so its formatted price is used directly.
            price = pd.getOneTimePurchaseOfferDetails().getFormattedPrice();
        } else if (type.equals(BillingClient.ProductType.SUBS)) {
            if (pd.getSubscriptionOfferDetails() != null &&
                    !pd.getSubscriptionOfferDetails().isEmpty()) {
                // Use the price of the first pricing phase of the first offer
                for (ProductDetails.PricingPhase pricingPhase :
                        pd.getSubscriptionOfferDetails()
                                .get(0).getPricingPhases().getPricingPhaseList()) {
                    // The loop breaks after the first phase, so if that phase is introductory, its
                    // price is shown instead of the later recurring price.
                    price = pricingPhase.getFormattedPrice();
                    break;
                }
            }
        }
        title = pd.getTitle();
        description = pd.getDescription();
        // The purchase fields are stored as passed and are not checked against the product, so the
        // caller must pair them with the right product.
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
        this.orderId = orderId;
        this.hasPurchased = hasPurchased;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean hasPurchased() {
        return hasPurchased;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getOrderId() {
        return orderId;
    }
}
