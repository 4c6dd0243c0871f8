// Stand-in for Play Billing 3, which no registry here serves: the members that GameStoreManager calls.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
