package com.pelriro.util;

/**
 * Billing stand-in: what the store says is owned and priced. It is always empty (unpaid).
 */
public class Inventory {

    /**
     * Always null: nothing owned or priced.
     */
    public SkuDetails getSkuDetails(String sku) {
        return null;
    }

    public Purchase getPurchase(String sku) {
        return null;
    }
}
