/*
 * Scrolls the about screen's main view back to its top-left corner when run.
 */
package app.ui.listeners;

import com.db.rastreioshare.AboutActivity;
import com.db.rastreioshare.R;

public final class ScrollToTopRunnable implements Runnable {
    public final AboutActivity activity;
    public ScrollToTopRunnable(AboutActivity activity){ this.activity = activity; }
    @Override
    public final void run() {
        activity.findViewById(R.id.main_view).scrollTo(0, 0);
    }
}
