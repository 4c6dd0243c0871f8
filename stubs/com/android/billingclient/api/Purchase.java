// Stand-in for Play Billing 3, which no registry here serves: the members that GameStoreManager calls.
// It stands for PurchaseHistoryRecord too, whose only member called is getSku.
package com.android.billingclient.api;

public class Purchase {
    private final String sku;
    private final String purchaseToken;

    Purchase(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() { return sku; }

    public String getPurchaseToken() { return purchaseToken; }
}
