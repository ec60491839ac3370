// Stand-in for AdMob's OnInitializationCompleteListener (com.google.android.gms:play-services-ads),
// which is not served here: called back by MobileAds.initialize.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
