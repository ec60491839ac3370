// Stand-in for AdMob's InitializationStatus (com.google.android.gms:play-services-ads), which is
// not served here: the outcome of MobileAds.initialize. The app reads nothing from it, so it has
// no members here (AdMob's has the adapters' states).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
