/*
 * Holds process-wide UI flags and thin wrappers for snackbars and icon tinting. init reads the UI
 * mode once and copies the single TV answer into four static flags that the screens read later, so
 * it must run before they are built. Until then every flag stays false. The make and icon methods
 * are aliases that all lead to Snackbar.make and applyIcon.
 */
package app.tracking2;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import androidx.core.widget.ImageViewCompat;

import com.google.android.material.snackbar.Snackbar;

/**
 * Snackbars and status icons, plus the device flags the screens read. The TV flags are set by
 * init when the app starts.
 */
public class SnackbarHelper {

    /**
     * The device is a TV (isTvMode and isTvDevice are the same fact).
     */
    public static boolean isTvMode = false;
    /**
     * Written only by init, together with isTvMode, so the two always hold the same value.
     */
    public static boolean isTvDevice = false;
    /**
     * On a TV the list items take focus in touch mode, so the D-pad can reach them.
     */
    public static boolean touchModeFocusEnabled = false;
    /**
     * On a TV the action bar is hidden: the column of buttons replaces its menu.
     */
    public static boolean hideActionBar = false;
    /**
     * While set, the lists' long presses are ignored. Nothing in the app sets it.
     */
    public static boolean busy = false;

    /**
     * Reads the device's UI mode; called by the launcher activity before any screen is built.
     */
    public static void init(Context context) {
        // If the service lookup gives null, the device is treated as not a TV and all four flags
        // become false.
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        boolean tv = uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        // All four flags take the one result, so a TV gets D-pad focus in touch mode and a hidden
        // action bar together.
        isTvMode = tv;
        isTvDevice = tv;
        touchModeFocusEnabled = tv;
        hideActionBar = tv;
    }

    public static Snackbar make(View view, int resId, int duration) {
        return Snackbar.make(view, resId, duration);
    }

    public static Snackbar makeSnackbar(View view, int resId, int duration) {
        // An alias of make: both return the same kind of Snackbar, and the caller still has to
        // call show.
        return make(view, resId, duration);
    }

    /**
     * Sets the drawable resource; in dark mode it is tinted white, otherwise it keeps its own
     * colours. The last flag is passed by the callers and changes nothing here.
     */
    public static void applyIcon(ImageView view, int resId, boolean darkMode, boolean unused) {
        view.setImageResource(resId);
        // A null tint list clears any tint set earlier, so an icon that was tinted white returns
        // to its own colours when the same view is reused in light mode.
        ImageViewCompat.setImageTintList(view, darkMode ? ColorStateList.valueOf(Color.WHITE) : null);
    }

    public static void setThemedIcon(ImageView view, int resId, boolean darkMode, boolean unused) {
        applyIcon(view, resId, darkMode, unused);
    }

    public static void setIconResource(ImageView view, int resId, boolean darkMode, boolean unused) {
        applyIcon(view, resId, darkMode, unused);
    }

    /**
     * The two-argument forms always pass light mode, so they also clear any earlier white tint.
     */
    public static void setIconResource(ImageView view, int resId) {
        applyIcon(view, resId, false, false);
    }

    public static void setIcon(ImageView view, int resId) {
        applyIcon(view, resId, false, false);
    }
}
