// Stand-in for Play Billing's BillingClient: a store that lists what it is asked about but sells
// nothing. A purchase flow always ends unpaid: the listener hears USER_CANCELED (or
// ITEM_UNAVAILABLE for a flow without an item) and gets no purchases. Answers come on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private volatile boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        connected = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        connected = false;
    }

    /** Answers each asked sku with its details (sku and type only: the store holds no prices). */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final BillingResult result;
        final List<SkuDetails> details = new ArrayList<>();
        if (!connected) {
            result = new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        } else {
            result = new BillingResult(BillingResponseCode.OK, "");
            // Every asked sku gets details here, even one the store does not know; Play Billing
            // leaves unknown skus out.
            for (String sku : params.getSkusList()) {
                details.add(new SkuDetails(sku, params.getType()));
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(result, details);
            }
        });
    }

    /**
     * Returns OK when the pay sheet "opens"; the listener then hears USER_CANCELED. Without an
     * item both are ITEM_UNAVAILABLE. Never grants a purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        SkuDetails item = params.getSkuDetails();
        final BillingResult answer;
        final BillingResult launched;
        if (item == null || item.getSku() == null || item.getSku().isEmpty()) {
            answer = new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "no such item");
            launched = answer;
        } else {
            answer = new BillingResult(BillingResponseCode.USER_CANCELED, "the purchase was not paid");
            launched = new BillingResult(BillingResponseCode.OK, "");
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(answer, null);
            }
        });
        return launched;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Nothing is ever pending here; kept for the call. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            // Like Play Billing this needs a listener, but unlike it this never requires
            // enablePendingPurchases to have been called.
            if (listener == null) {
                throw new IllegalArgumentException("a PurchasesUpdatedListener is required");
            }
            return new BillingClient(listener);
        }
    }
}
