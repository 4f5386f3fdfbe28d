package com.quavimex.rlib.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The store listing and purchase state of every SKU that a query reported, keyed by SKU; handed to
 * the engine by JEngine.onQueryInventoryFinished.
 */
public class Inventory {
    private final Map<String, RSkuDetails> skuMap = new HashMap<>();

    public void addSkuDetails(RSkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    /**
     * Null when the SKU was not reported.
     */
    public RSkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }
}
