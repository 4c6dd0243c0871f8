/*
 * Connects a web game to Google Play Billing and reports the store's state to the page by
 * evaluating JavaScript against gameWrapper. Construction starts the billing connection. A
 * successful setup triggers the SKU-details query, which in turn starts the purchase-history
 * restore. Ownership lives in two places that are updated together: the persisted string set in
 * context.preferences and the isOwned flag of each StoreProduct. purchaseProduct only proceeds
 * after that query has succeeded and attached metadata to the requested product. Purchase outcomes
 * come back through onPurchasesUpdated and end either in addOwnedProduct or in a cancel or failure
 * callback to the page.
 */
package io.garbedor.app

import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import org.json.JSONArray

/**
 * The instance is its own connection listener and its own purchase listener, so all billing
 * results come back through the overrides below.
 */
public class GameStoreManager(val context: GameActivity): BillingClientStateListener, PurchasesUpdatedListener {
    companion object {
        public var TAG = "GameStoreManager"
        /**
         * Preference key under which the set of owned product IDs is persisted.
         */
        private var OWNED_PRODUCT_IDS_KEY = "OWNED_PRODUCT_IDS"
    }

    internal val billingClient: BillingClient
    /**
     * Seeds each product's isOwned flag at construction and is written back to preferences in full
     * on every addition.
     */
    private var ownedProductIds: MutableSet<String>
    /**
     * Fixed at construction, one entry per configured ID; lookups use firstOrNull, so if an ID
     * were configured twice only its first entry would be updated.
     */
    public val allProducts: List<StoreProduct>
    /**
     * Becomes true only after a successful SKU-details query; it gates purchaseProduct and is sent
     * to the page as isStoreLoaded.
     */
    private var hasStoreLoaded: Boolean = false

    init {
        // Initialize billing
        this.billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build()
        // The setup result arrives in onBillingSetupFinished, which is the only place
        // loadAllProducts is called.
        this.billingClient.startConnection(this)

        // Initialize owned products; copied, since the set returned by the preferences must not be modified
        val preferences = context.preferences
        this.ownedProductIds = (preferences.getStringSet(OWNED_PRODUCT_IDS_KEY, mutableSetOf()) as Set<String>).toMutableSet()
        val config = WrapperConfig.shared

        // Create all product definitions based on the wrapper config, tracking ownership
        // status for each based on the saved values
        this.allProducts = config.productIds.map { productId -> StoreProduct(productId, this.ownedProductIds.contains(productId)) }
    }

    /**
     * Called after a successful acknowledgement and for each restored purchase; an ID not in
     * allProducts is logged and dropped without saving or notifying the page.
     */
    internal fun addOwnedProduct(productId: String) {
        Log.i(TAG, "Adding owned product ${productId}")

        // Mark the registered product as owned
        val product = this.allProducts.firstOrNull { product -> product.productId == productId }
        if (product == null) {
            Log.w(TAG, "Failed to add owned product with ID: ${productId}")
            return
        }
        product.isOwned = true

        // Save the owned product
        this.ownedProductIds.add(productId)
        val editor = this.context.preferences.edit()
        editor.putStringSet(OWNED_PRODUCT_IDS_KEY, this.ownedProductIds)
        // apply writes the preference asynchronously, while the in-memory set and flag are already
        // updated.
        editor.apply()

        // Update the web app
        val script = """
            ${updateGameWrapperStoreScript()}
            gameWrapper.onPurchaseSuccess(${this.context.jsonify(productId)});
            """.trimIndent()
        // The refreshed product list is assigned before onPurchaseSuccess runs, so the page
        // already sees the product as owned inside that callback.
        this.context.eval(script)
    }

    private fun loadAllProducts() {
        // Load SKU details
        Log.d(TAG, "Loading all products")
        // Does nothing if the client is not connected; nothing else retries.
        if (!this.billingClient.isReady) {
            Log.w(TAG, "Billing client not ready")
            return
        }
        val skuParams = SkuDetailsParams.newBuilder()
                .setSkusList(WrapperConfig.shared.productIds.toList())
                .setType(BillingClient.SkuType.INAPP)
                .build()
        this.billingClient.querySkuDetailsAsync(skuParams) billingResult@{ billingResult, skuDetails ->

            // Check the response code
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "Failed to load SKU details ${billingResult.responseCode}")
                return@billingResult
            }

            // Fill in product details
            for (skuDetailsItem in skuDetails) {
                val product = allProducts.firstOrNull { product -> product.productId == skuDetailsItem.sku }
                if (product == null) {
                    Log.w(TAG, "Received product details for unknown product ${skuDetailsItem.sku}")
                    return@billingResult
                }
                product.metadata = skuDetailsItem
            }
            // Products without metadata stay listed for the page, but purchaseProduct rejects
            // them.
            val unloadedProducts = allProducts.filter { product -> product.metadata == null }
            if (unloadedProducts.isNotEmpty()) {
                Log.w(TAG, "Unloaded products: ${unloadedProducts.joinToString(", ") { product -> product.productId }}")
            }

            // All products loaded
            Log.i(TAG, "Store loaded ${allProducts.joinToString { product -> product.productId }}")
            this.hasStoreLoaded = true
            // The store-loaded notice is posted to the activity's UI thread, and isStoreLoaded is
            // already true when it runs.
            this.context.runOnUiThread {
                val script = """
                    ${updateGameWrapperStoreScript()}
                    gameWrapper.onStoreLoad();
                    """.trimIndent()
                this.context.eval(script)
            }

            // Load purchases for restore
            this.billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP) { billingResult, queriedPurchaseHistoryRecordList ->

                // Check the response code
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "Failed to load purchase history ${billingResult.responseCode}")
                    return@queryPurchaseHistoryAsync
                }

                // Filter for purchases that we haven't tracked yet
                for (record in queriedPurchaseHistoryRecordList) {
                    // Only configured products not yet owned are restored; for example, if the
                    // history holds A and B and A is already owned, only B triggers
                    // addOwnedProduct and onPurchaseSuccess.
                    val product = allProducts.firstOrNull { product -> product.productId == record.sku }
                    if (product != null && !product.isOwned) {
                        Log.i(TAG, "Restoring purchase ${product.productId}")
                        this.addOwnedProduct(product.productId)
                    }
                }
            }
        }
    }

    /**
     * Each failed guard logs and returns without notifying the page; a launched flow reports its
     * outcome later through onPurchasesUpdated.
     */
    public fun purchaseProduct(productId: String) {
        Log.i(TAG, "Purchasing product '${productId}'")

        // Check that the store has loaded
        if (!this.hasStoreLoaded) {
            Log.e(TAG, "Store has not loaded")
            return
        }

        // Fetch the product requested
        val product = this.allProducts.firstOrNull { product -> product.productId == productId }
        if (product == null) {
            Log.w(TAG, "Attempted to purchase invalid product: ${productId}")
            return
        }

        // Fetch product metadata
        val metadata = product.metadata
        if (metadata == null) {
            Log.w(TAG, "Product has not yet loaded: ${productId}")
            return
        }

        // Start the billing flow
        this.billingClient.launchBillingFlow(this.context, BillingFlowParams.newBuilder()
                    .setSkuDetails(metadata)
                    .build())
    }

    public fun updateGameWrapperStoreScript(): String {
        // JSONArray's string form is interpolated directly, so the page receives a JavaScript
        // array literal built from each product's toJSON.
        val productsJSON = JSONArray(allProducts.map { product -> product.toJSON() })
        return """
            gameWrapper.isStoreLoaded = $hasStoreLoaded;
            gameWrapper.allProducts = $productsJSON;
            """.trimIndent()
    }

    /* BillingClientStateListener */

    override fun onBillingSetupFinished(billingResult: BillingResult?) {
        // A null result counts as a failure because the safe call yields null, not OK.
        if (billingResult?.responseCode == BillingClient.BillingResponseCode.OK) {
            Log.i(TAG, "Billing setup succeeded")
            loadAllProducts()
        } else {
            Log.w(TAG, "Billing failed to set up: ${billingResult?.responseCode}")
        }
    }

    override fun onBillingServiceDisconnected() {
        // No reconnection is attempted here, so products load only after a successful setup.
        Log.w(TAG, "Billing service disconnected")
    }

    /* PurchasesUpdatedListener */

    override fun onPurchasesUpdated(purchaseBillingResult: BillingResult?, purchases: MutableList<Purchase>?) {
        // With a null list, even a cancel or failure code produces no page callback, because the
        // callbacks are sent per purchase.
        if (purchases == null) {
            Log.e(TAG, "Purchase updated with no purchases ${purchaseBillingResult}")
            return
        }

        for (purchase in purchases) {

            // Check for user cancellation
            if (purchaseBillingResult?.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                Log.i(TAG, "User cancelled purchase")
                val script = "gameWrapper.onPurchaseCancel(${this.context.jsonify(purchase.sku)});"
                this.context.eval(script)
                continue
            }

            // Verify the purchase succeeded
            if (purchaseBillingResult?.responseCode != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "Purchase failed: ${purchaseBillingResult?.debugMessage}")
                val script = "gameWrapper.onPurchaseFail(${this.context.jsonify(purchase.sku)}, ${this.context.jsonify(purchaseBillingResult?.debugMessage ?: "?")});"
                this.context.eval(script)
                continue
            }

            // Mark the purchase as acknowledged
            val acknowledge = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            // Ownership is recorded only after the acknowledgement succeeds; a failed
            // acknowledgement is reported through onPurchaseFail with its debug message, or "?" if
            // that message is null.
            this.billingClient.acknowledgePurchase(acknowledge) { result ->
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "Failed to acknowledge purchase: ${result.debugMessage}")
                    val script = "gameWrapper.onPurchaseFail(${this.context.jsonify(purchase.sku)}, ${this.context.jsonify(result.debugMessage ?: "?")});"
                    this.context.eval(script)
                } else {
                    Log.i(TAG, "Completed purchase ${purchase.sku}")
                    this.addOwnedProduct(purchase.sku)
                }
            }
        }
    }

}
