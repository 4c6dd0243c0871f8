// The page's side of the native bridge. Native code sets these fields and calls these hooks, which the game
// replaces; page code sends messages to native code with gameWrapper.postMessage(name, data).
window.gameWrapper = {
  showingInterstitialAd: false,
  admobEnabled: false,
  isStoreLoaded: false,
  allProducts: [],

  onStoreLoad: function () {},
  onPurchaseSuccess: function (productId) {},
  onPurchaseFail: function (productId, message) {},
  onPurchaseCancel: function (productId) {},

  postMessage: function (name, data) {
    window._gameWrapper.postMessage(JSON.stringify({ name: name, data: data || {} }));
  }
};
