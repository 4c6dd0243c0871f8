// Stand-in for Play Billing 3, which no registry here serves: the members that GameStoreManager calls.
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<Purchase> purchaseHistoryRecordList);
}
