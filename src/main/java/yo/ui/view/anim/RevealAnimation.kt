/*
 * Each start() builds a new ObjectAnimator on the view's scaleX from 0 to 1 and passes the
 * animator's start and end callbacks on to the two signals.
 */
package yo.ui.view.anim

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.view.View
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/** Shows a hidden view by growing it from its end edge; onStart and onFinish tell the animation's ends. */
class RevealAnimation(private val view: View) {
    val onStart = Signal<Event>()
    val onFinish = Signal<Event>()

    fun start() {
        // The view is made visible before the scale starts so the growth is drawn, and it stays
        // visible after the end.
        view.visibility = View.VISIBLE
        // In right-to-left layouts the end edge is x = 0, otherwise it is the width: a 200-pixel
        // view in left-to-right grows from x = 200. Before layout the width is 0, so the pivot
        // falls on the left edge.
        view.pivotX = if (view.layoutDirection == View.LAYOUT_DIRECTION_RTL) 0f else view.width.toFloat()
        ObjectAnimator.ofFloat(view, View.SCALE_X, 0f, 1f).apply {
            duration = view.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    onStart.dispatch(Event.create())
                }

                override fun onAnimationEnd(animation: Animator) {
                    onFinish.dispatch(Event.create())
                }
            })
        }.start()
    }
}
