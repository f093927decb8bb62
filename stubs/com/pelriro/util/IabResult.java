package com.pelriro.util;

/**
 * Billing stand-in: the outcome of a billing call.
 */
public class IabResult {

    private final boolean success;

    /**
     * Success flag only; no response code.
     */
    public IabResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
