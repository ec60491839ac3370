package app.ui.list;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.tracking2.SnackbarHelper;

/* Makes list items focusable in touch mode when that option is enabled. */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    /**
     * The flag is read once, when a holder is created. Holders that already exist keep their
     * setting.
     */
    public BaseViewHolder(@NonNull View itemView) {
        super(itemView);
        if(SnackbarHelper.touchModeFocusEnabled) {
            itemView.setFocusableInTouchMode(true);
        }
    }
}
