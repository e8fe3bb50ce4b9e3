// Stand-in for Play Billing's BillingClientStateListener: hears that the connection is set up.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    /** Never called here: the stand-in does not drop the connection. */
    void onBillingServiceDisconnected();
}
