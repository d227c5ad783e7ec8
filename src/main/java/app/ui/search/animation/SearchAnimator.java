package app.ui.search.animation;

import android.view.View;

import rs.lib.event.CallbackList;
import rs.lib.mp.event.Event;

/**
 * Opens the search panel (its section fades and slides in) or closes it (the container fades out).
 * onStart fires when an animation starts, onFinish when it ends; dispose stops it without onFinish.
 */
public class SearchAnimator {
    private static final long DURATION_MS = 200;

    public final CallbackList<Event> onStart = new CallbackList<>();
    public final CallbackList<Event> onFinish = new CallbackList<>();

    private final View myContainer;
    private View myView;
    private boolean myIsDisposed;

    public SearchAnimator(View container) {
        myContainer = container;
    }

    public void open(View view) {
        myView = view;
        myContainer.animate().cancel();
        myContainer.setAlpha(1f);
        view.setAlpha(0f);
        view.setTranslationY(-view.getResources().getDisplayMetrics().density * 24);
        onStart.dispatch(Event.create());
        view.animate().alpha(1f).translationY(0f).setDuration(DURATION_MS).withEndAction(this::finish);
    }

    public void close() {
        onStart.dispatch(Event.create());
        myContainer.animate().alpha(0f).setDuration(DURATION_MS).withEndAction(this::finish);
    }

    private void finish() {
        if (myIsDisposed) return;
        onFinish.dispatch(Event.create());
    }

    public void dispose() {
        myIsDisposed = true;
        if (myView != null) {
            myView.animate().cancel();
            myView.setAlpha(1f);
            myView.setTranslationY(0f);
        }
        myContainer.animate().cancel();
        onStart.removeAll();
        onFinish.removeAll();
    }
}
