// Stand-in for Play Billing's SkuDetailsParams: the skus (and their type) to ask the store about.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SkuDetailsParams {
    private final List<String> skus;
    private final String type;

    private SkuDetailsParams(List<String> skus, String type) {
        this.skus = skus;
        this.type = type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getSkusList() {
        return skus;
    }

    public String getType() {
        return type;
    }

    public static final class Builder {
        private List<String> skus = Collections.emptyList();
        private String type = BillingClient.SkuType.INAPP;

        private Builder() {
        }

        public Builder setSkusList(List<String> skus) {
            this.skus = Collections.unmodifiableList(new ArrayList<>(skus));
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        /**
         * An unset type or list falls back here to INAPP and an empty list; Play Billing's build
         * throws when either was never set.
         */
        public SkuDetailsParams build() {
            return new SkuDetailsParams(skus, type);
        }
    }
}
