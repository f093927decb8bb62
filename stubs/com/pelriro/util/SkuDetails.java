package com.pelriro.util;

/**
 * Billing stand-in: a product's store details. The empty Inventory hands out none.
 */
public class SkuDetails {

    private final String price;

    /**
     * Takes a bare price, not store JSON.
     */
    public SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
