/*
 * The listener passed to the ads SDK's initialize call. Reusing the single INSTANCE avoids
 * creating a new object for each call, since the listener holds no state.
 */
package app.ui.listeners;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * A shared stateless instance. The callback ignores the status it receives.
 */
public final class NoOpAdsInitListener implements OnInitializationCompleteListener {
    public static final NoOpAdsInitListener INSTANCE = new NoOpAdsInitListener();

    @Override
    public final void onInitializationComplete(InitializationStatus status) { }
}
