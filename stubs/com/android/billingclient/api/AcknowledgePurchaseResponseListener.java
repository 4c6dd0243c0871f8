// Stand-in for Play Billing 3, which no registry here serves: the members that GameStoreManager calls.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
