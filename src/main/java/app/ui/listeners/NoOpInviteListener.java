package app.ui.listeners;

import com.db.rastreioshare.MainActivity;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * A shared stateless instance. The callback ignores the status it receives.
 */
public final class NoOpInviteListener implements OnInitializationCompleteListener {
    public static final NoOpInviteListener INSTANCE = new NoOpInviteListener();

    @Override
    public final void onInitializationComplete(InitializationStatus status) { int code = MainActivity.REQUEST_CODE; }
}
