// Stand-in for Play Billing 3, which no registry here serves: the members that GameStoreManager calls.
// The store's catalogue is stubs/store-catalogue.tsv (product id, title, price), standing for the store's console.
// The store account (what was bought, and what a test has paid for) is kept in the app's SharedPreferences
// "billing-stand-in". Callbacks arrive later on the main looper, as the real service's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) { this.context = context; }

        /**
         * Returns the builder without effect; in the real library, build() throws unless this was
         * called, so omitting the call passes here but fails on a device.
         */
        public Builder enablePendingPurchases() { return this; }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() { return new BillingClient(context, listener); }
    }

    private static final String PAID = "paid";
    private static final String PURCHASE = "purchase:";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SharedPreferences account;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.account = accountOf(context);
        this.listener = listener;
    }

    private static SharedPreferences accountOf(Context context) {
        return context.getApplicationContext().getSharedPreferences("billing-stand-in", Context.MODE_PRIVATE);
    }

    public static Builder newBuilder(Context context) { return new Builder(context); }

    /** For tests only: the user pays for this product at its next billing flow. */
    public static void setPaid(Context context, String sku) {
        Set<String> paid = new HashSet<>(accountOf(context).getStringSet(PAID, new HashSet<>()));
        paid.add(sku);
        accountOf(context).edit().putStringSet(PAID, paid).commit();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() { return ready; }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        BillingResult result = new BillingResult(BillingResponseCode.OK, "");
        try {
            for (String line : Files.readAllLines(Paths.get("stubs/store-catalogue.tsv"))) {
                String[] fields = line.split("\t");
                if (params.getSkusList().contains(fields[0])) details.add(new SkuDetails(fields[0], fields[1], fields[2]));
            }
        } catch (IOException e) {
            result = new BillingResult(BillingResponseCode.ERROR, e.toString());
        }
        BillingResult answer = result;
        handler.post(() -> responseListener.onSkuDetailsResponse(answer, details));
    }

    /**
     * skuType is ignored and every stored purchase is listed, whereas the real client returns
     * history only for the requested type.
     */
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        List<Purchase> history = new ArrayList<>();
        for (Map.Entry<String, ?> entry : account.getAll().entrySet()) {
            if (entry.getKey().startsWith(PURCHASE)) {
                history.add(new Purchase((String) entry.getValue(), entry.getKey().substring(PURCHASE.length())));
            }
        }
        handler.post(() -> historyListener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK, ""), history));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSkuDetails().getSku();
        Purchase purchase = new Purchase(sku, UUID.randomUUID().toString());
        BillingResult result;
        if (account.getAll().containsValue(sku)) {
            result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned");
        } else if (account.getStringSet(PAID, new HashSet<>()).contains(sku)) {
            account.edit().putString(PURCHASE + purchase.getPurchaseToken(), sku).commit();
            result = new BillingResult(BillingResponseCode.OK, "");
        } else {
            result = new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled");
        }
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase);
        // The listener gets the new purchase even for a cancel or an already-owned result, whereas
        // the real service passes a null purchase list for such results.
        handler.post(() -> listener.onPurchasesUpdated(result, purchases));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        BillingResult result = account.contains(PURCHASE + params.getPurchaseToken())
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ERROR, "Unknown purchase token");
        handler.post(() -> ackListener.onAcknowledgePurchaseResponse(result));
    }
}
