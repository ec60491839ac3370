package app.tracking2;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

public class HtmlMessageBuilder extends c.b.c.h_2.a {

    public HtmlMessageBuilder(Context context) {
        super(context);
    }

    // Sets the message as black HTML text
    public c.b.c.h_2.a g(CharSequence message) {
        // message is concatenated into the markup, so any tags it contains are parsed as HTML too.
        Spanned htmlText = Html.fromHtml("<font color='#000000'>" + message + "</font>");
        p.d = htmlText;
        return this;
    }
}
