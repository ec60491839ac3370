/*
 * Shared onResume logic for fragments hosted by MainActivity: each resumed fragment records itself
 * as the activity's current fragment, then sets toolbar and add-button visibility from its own
 * type. The host must be a MainActivity, since getActivity() is cast without a check.
 */
package app.ui.callbacks;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.db.rastreioshare.MainActivity;
import com.db.rastreioshare.fragment.SettingsFragment;

import app.tracking2.SnackbarHelper;

/**
 * Base class for fragments with common settings.
 */
public abstract class BaseFragment extends Fragment {
  public abstract boolean navigateUp();

  @Override
  public void onResume() {
    super.onResume();

    if (getActivity() != null) {
      MainActivity activity = ((MainActivity) getActivity());
      activity.currentFragment = this;

      MenuItem searchMenuItem = activity.searchMenuItem;
      if (searchMenuItem != null) {
        // Search is shown only for fragments implementing SearchView.OnQueryTextListener.
        searchMenuItem.setVisible(this instanceof SearchView.OnQueryTextListener);
      }
      // Settings is hidden while the settings screen itself is shown, and refresh appears only on
      // list fragments; any menu item that is null is skipped.
      MenuItem settingsMenuItem = activity.settingsMenuItem;
      if (settingsMenuItem != null) {
        settingsMenuItem.setVisible(
            !(activity.currentFragment instanceof SettingsFragment));
      }
      MenuItem refreshMenuItem = activity.refreshMenuItem;
      if (refreshMenuItem != null) {
        refreshMenuItem.setVisible(
            activity.currentFragment instanceof BaseListFragment);
      }

      if (activity.currentFragment instanceof BaseListFragment) {
        activity.addItemButton.setVisibility(View.VISIBLE);
        if (SnackbarHelper.isTvMode) {
          activity.tvOptionsView.setVisibility(View.VISIBLE);
        }
      } else {
        activity.addItemButton.setVisibility(View.GONE);
        if (SnackbarHelper.isTvMode) {
          // In TV mode the options view becomes INVISIBLE rather than GONE, so it keeps its layout
          // space while hidden.
          activity.tvOptionsView.setVisibility(View.INVISIBLE);
        }
      }
    }
  }
}
