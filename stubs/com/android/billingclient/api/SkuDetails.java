// Stand-in for Play Billing's SkuDetails: an item the store was asked about (its sku and type).
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }
}
