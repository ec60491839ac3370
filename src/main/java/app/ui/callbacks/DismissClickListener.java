package app.ui.callbacks;

import android.content.DialogInterface;

/**
 * Settings dialog button click listener that takes no action.
 */
public final class DismissClickListener implements DialogInterface.OnClickListener {
  /**
   * It holds no per-dialog state, so one shared instance can serve every dialog.
   */
  public static final DismissClickListener instance = new DismissClickListener();

  public DismissClickListener() {
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int button) {
  }
}
