// Stand-in for Play Billing's Purchase: the type of the purchases list a PurchasesUpdatedListener
// gets. The billing stand-in never grants a purchase, so none is ever made.
package com.android.billingclient.api;

public final class Purchase {
    private Purchase() {
    }
}
