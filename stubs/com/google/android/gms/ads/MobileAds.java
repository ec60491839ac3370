// Stand-in for AdMob's MobileAds (com.google.android.gms:play-services-ads), which is not served
// here. There are no ad adapters to start, so initialize calls the listener back at once, on the
// calling thread.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    private MobileAds() {
    }

    /**
     * The context goes unused here.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }
}
