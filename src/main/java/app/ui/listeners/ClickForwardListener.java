/*
 * Forwards a click on any view to the main activity's add-item button, running that button's click
 * listener as if it had been tapped.
 */
package app.ui.listeners;

import android.view.View;

import com.db.rastreioshare.MainActivity;

public final class ClickForwardListener implements View.OnClickListener {

    public final MainActivity activity;

    public ClickForwardListener(MainActivity activity){ this.activity = activity; }
    @Override
    public final void onClick(View view) {
        activity.addItemButton.callOnClick();
    }
}
