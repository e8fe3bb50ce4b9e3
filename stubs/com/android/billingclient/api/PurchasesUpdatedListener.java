// Stand-in for Play Billing's PurchasesUpdatedListener: hears how a purchase flow ended.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    /** purchases is null here: nothing is ever paid. */
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
