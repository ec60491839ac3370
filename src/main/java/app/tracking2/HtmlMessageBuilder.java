/*
 * Builds alert dialogs whose title is run through Html.fromHtml inside a font tag, so markup in
 * the title text is rendered rather than shown literally.
 */
package app.tracking2;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import androidx.appcompat.app.AlertDialog;

public class HtmlMessageBuilder extends AlertDialog.Builder {

    public HtmlMessageBuilder(Context context) {
        super(context);
    }

    // Sets the title as black HTML text
    @Override
    public AlertDialog.Builder setTitle(CharSequence message) {
        Spanned htmlText = Html.fromHtml("<font color='#000000'>" + message + "</font>");
        return super.setTitle(htmlText);
    }
}
