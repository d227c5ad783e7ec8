/*
 * Adapts a Kotlin one-argument function to View.OnClickListener, passing the clicked view to it on
 * each click and ignoring its result.
 */
package app.view;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

final class ClickListener implements View.OnClickListener {
    private final Function1<? super View, Unit> listener;

    ClickListener(Function1<? super View, Unit> listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(View view) {
        this.listener.invoke(view);
    }
}
