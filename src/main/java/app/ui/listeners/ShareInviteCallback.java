package app.ui.listeners;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.text.TextUtils;

import com.db.rastreioshare.R;
import com.db.rastreioshare.ShowGroupActivity;

import app.text.TextHelpers;
import app.data.DataManager;
import app.tracking2.SnackbarHelper;

public final class ShareInviteCallback implements DataManager.InviteCallback {
    public final ShowGroupActivity activity;
    public ShareInviteCallback(ShowGroupActivity activity){this.activity = activity;}
    public final void onTokenCreated(String token) {
        ShowGroupActivity activity = this.activity;
        // A null or empty token means invite creation failed. That path shows a snackbar, and
        // progress is dismissed in both cases.
        if (!TextUtils.isEmpty(token)) {
            Intent intent = new Intent().setAction("android.intent.action.SEND");
            // Both the androidx and the legacy support keys are set, so receivers reading either
            // key find the caller.
            intent.putExtra("androidx.core.app.EXTRA_CALLING_PACKAGE", activity.getPackageName());
            intent.putExtra("android.support.v4.app.EXTRA_CALLING_PACKAGE", activity.getPackageName());
            // 524288 is the value of FLAG_ACTIVITY_NEW_DOCUMENT.
            intent.addFlags(524288);
            // Walk the context wrappers to find the calling activity
            Context context = activity;
            Activity callingActivity;
            // Unwraps ContextWrapper layers until an Activity is found. A context that is not a
            // wrapper ends the search with no calling activity.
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
            if (callingActivity != null) {
                ComponentName componentName = callingActivity.getComponentName();
                intent.putExtra("androidx.core.app.EXTRA_CALLING_ACTIVITY", componentName);
                intent.putExtra("android.support.v4.app.EXTRA_CALLING_ACTIVITY", componentName);
            }
            intent.setType("text/plain");
            CharSequence chooserTitle = activity.getText(R.string.invite_members);
            // The text is the invite message followed by the link carrying the group id and token,
            // e.g. id=g1&token=t9.
            intent.putExtra("android.intent.extra.TEXT",
                    (CharSequence) TextHelpers.appendThreeToBuilder(new StringBuilder().append(activity.getString(R.string.invite_text))
                            .append(" https://tracker.example/invite?id="), activity.group.id, "&token=", token));
            intent.setAction("android.intent.action.SEND");
            intent.removeExtra("android.intent.extra.STREAM");
            intent.setClipData(null);
            // Clears bit 1 (FLAG_GRANT_READ_URI_PERMISSION), since no stream or clip data is left
            // to grant.
            intent.setFlags(intent.getFlags() & ~1);
            activity.startActivity(Intent.createChooser(intent, chooserTitle));
        } else {
            SnackbarHelper.make(activity.rootView, R.string.token_creation_failed, 0).show();
        }
        activity.dismissProgress();
    }
}
