// Stand-in for Google Play billing (the served client only talks to the Play billing service, which is
// not on these machines).
package com.android.billingclient.api;

import java.util.List;

/** Outcome of a purchase flow started by {@link BillingClient#launchBillingFlow}. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
