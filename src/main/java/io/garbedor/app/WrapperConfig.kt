package io.garbedor.app

class WrapperConfig {
  // Singleton instance
  companion object {
    /**
     * Built once when the class loads; every field is a fixed val, so sharing it needs no locking.
     */
    val shared = WrapperConfig()
  }

  // Where the wrapper should load
  val host = "game.example"
  val startUrl = "https://game.example/"

  // Theme
  val orientation = "landscape"; // portrait, landscape, etc.

  // AdMob toggle and unit IDs
  val adMobEnabled = true;
  val adMobBannerUnitId = "XXXADMOBBANNERUNITIDXXX"
  val adMobInterstitialUnitId = "ca-app-pub-3940256099942544/1033173712"

  // IAP products
  val productIds = setOf("io.garbedor.app.remove_ads");
}
