/*
 * Receives the invite token created for a group and shares an invite message through the system
 * chooser. A null or empty token instead shows a long failure snackbar. The send intent is
 * assembled by hand: calling package and calling activity extras, plain-text type and the invite
 * text. Stream, clip data and the read-URI grant are then cleared so only text is sent. The
 * progress dialog is dismissed on both paths.
 */
package app.ui.listeners;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.ShareCompat;

import com.db.rastreioshare.R;
import com.db.rastreioshare.ShowGroupActivity;
import com.google.android.material.snackbar.Snackbar;

import app.text.TextHelpers;
import app.data.DataManager;
import app.tracking2.SnackbarHelper;

public final class ShareInviteCallback implements DataManager.InviteCallback {
    public final ShowGroupActivity activity;
    public ShareInviteCallback(ShowGroupActivity activity){this.activity = activity;}
    public final void onTokenCreated(String token) {
        if (!TextUtils.isEmpty(token)) {
            Intent intent = new Intent().setAction(Intent.ACTION_SEND);
            intent.putExtra(ShareCompat.EXTRA_CALLING_PACKAGE, activity.getPackageName());
            intent.putExtra(ShareCompat.EXTRA_CALLING_PACKAGE_INTEROP, activity.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            // Walk the context wrappers to find the calling activity
            Context context = activity;
            Activity callingActivity;
            // Unwraps base contexts until it finds an Activity, or stops with null at the first
            // non-wrapper context. Since the starting context is the activity itself, the first
            // pass already ends the loop.
            while (true) {
                if (!(context instanceof ContextWrapper)) {
                    callingActivity = null;
                    break;
                }
                if (context instanceof Activity) {
                    callingActivity = (Activity) context;
                    break;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
            // The calling-activity extras are added only when an activity was found.
            if (callingActivity != null) {
                ComponentName componentName = callingActivity.getComponentName();
                intent.putExtra(ShareCompat.EXTRA_CALLING_ACTIVITY, componentName);
                intent.putExtra(ShareCompat.EXTRA_CALLING_ACTIVITY_INTEROP, componentName);
            }
            intent.setType("text/plain");
            CharSequence chooserTitle = activity.getText(R.string.invite_members);
            // The shared text is the localized invite text, then the invite link prefix, the group
            // id, "&token=" and the token, all in one string.
            intent.putExtra(Intent.EXTRA_TEXT,
                    (CharSequence) TextHelpers.appendThreeToBuilder(new StringBuilder().append(activity.getString(R.string.invite_text))
                            .append(" https://tracker.example/invite?id="), activity.group.id, "&token=", token));
            intent.setAction(Intent.ACTION_SEND);
            intent.removeExtra(Intent.EXTRA_STREAM);
            intent.setClipData(null);
            // Clears FLAG_GRANT_READ_URI_PERMISSION, since no stream or clip data is left to grant.
            intent.setFlags(intent.getFlags() & ~Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Wrapping the intent in a chooser makes the system show the app picker titled with
            // the invite string.
            activity.startActivity(Intent.createChooser(intent, chooserTitle));
        } else {
            SnackbarHelper.make(activity.rootView, R.string.token_creation_failed, Snackbar.LENGTH_LONG).show();
        }
        activity.dismissProgress();
    }
}
