package io.garbedor.app

import com.android.billingclient.api.SkuDetails
import org.json.JSONObject

class StoreProduct(val productId: String, var isOwned: Boolean) {
  // Info from the Play Store
  var metadata: SkuDetails? = null;

  /**
   * Return a JSON representation of this object.
   * @returns A JSON object representation
   */
  fun toJSON(): JSONObject {
    // Add available info
    val metadataJson: JSONObject? = metadata?.let {
      JSONObject().apply {
        this.put("name", it.title)
        this.put("price", it.price)
      }
    }

    return JSONObject().apply {
      this.put("productId", this@StoreProduct.productId)
      this.put("isOwned", this@StoreProduct.isOwned)
      // Putting a null value removes the key, so "metadata" is left out until Play Store details
      // are set.
      this.put("metadata", metadataJson)
    }
  }
}
