/*
 * Shows text underlined over its full length in a TextView and makes the whole view clickable,
 * calling the given function with the view on each click.
 */
package app.view;

import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ClickableText {
    public static final void setClickableText(TextView textView, CharSequence value, Function1<? super View, Unit> listener) {
        SpannableString spannableString = new SpannableString(value);
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        textView.setText(spannableString);
        textView.setOnClickListener(new ClickListener(listener));
    }
}
