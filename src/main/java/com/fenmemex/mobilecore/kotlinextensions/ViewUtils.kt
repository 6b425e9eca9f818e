package com.fenmemex.mobilecore.kotlinextensions

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Loads and starts the given animation, hiding the view (GONE) once it ends.
 *
 * @param anim Resource id of animation, i.e <code>R.anim.anim_name</code>
 */
fun View.hideAnimated(anim: Int) {
    val animation = AnimationUtils.loadAnimation(this.context, anim)
    animation.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationRepeat(a: Animation) {

        }

        override fun onAnimationEnd(a: Animation) {
            // GONE is set only after the animation ends, so the view stays laid out and visible
            // while it animates out.
            this@hideAnimated.visibility = View.GONE
        }

        override fun onAnimationStart(a: Animation) {

        }
    })
    startAnimation(animation)
}

/**
 * Loads and starts the given animation, making the view visible when it starts.
 *
 * @param anim Resource id of animation, i.e <code>R.anim.anim_name</code>
 */
fun View.showAnimated(anim: Int) {
    val animation = AnimationUtils.loadAnimation(this.context, anim)
    animation.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationRepeat(a: Animation) {

        }

        override fun onAnimationEnd(a: Animation) {
        }

        override fun onAnimationStart(a: Animation) {
            // VISIBLE is set at start because a GONE view would not draw its own entry animation.
            this@showAnimated.visibility = View.VISIBLE
        }
    })
    startAnimation(animation)
}

/**
 * Helper function for binding lambda functions for [android.view.animation.Animation.AnimationListener].
 * If you need to set animation listener quickly, without creating implementation class,
 * you can use this method on any animation class.
 *
 * Example:
 * <code>
 * val anim = AnimationUtils.loadAnimation(this.context, R.anim.anim_name)
 * anim.setListeners(
 *     start = { animation ->
 *         ...
 *     },
 *     end = { animation ->
 *         ...
 *     },
 *     repeat = { animation ->
 *         ...
 *     }
 * )
 *
 * startAnimation(anim)
 * </code>
 *
 * @param start Method that will be called on [android.view.animation.Animation.AnimationListener.onAnimationStart].
 * @param end Method that will be called on [android.view.animation.Animation.AnimationListener.onAnimationEnd].
 * @param repeat Method that will be called on [android.view.animation.Animation.AnimationListener.onAnimationRepeat].
 * Parameter represents Animation object this listener is bound to.
 *
 * @return this object with set listeners
 */
fun Animation.setListeners(
    start: (Animation) -> Unit = {},
    end: (Animation) -> Unit = {},
    repeat: (Animation) -> Unit = {}
): Animation {
    // Animation holds a single listener, so this replaces any listener set earlier.
    setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationRepeat(a: Animation) = repeat(a)

        override fun onAnimationEnd(a: Animation) = end(a)

        override fun onAnimationStart(a: Animation) = start(a)
    })

    // Returning the same Animation lets the call chain straight into startAnimation.
    return this
}

/**
 * Animate view's background color over one second.
 *
 * @param fromRes Resource id of background color. Start color
 * @param toRes Resource id of background color. End color
 */
fun View.animateBackgroundColor(fromRes: Int, toRes: Int) {
    // Colors are resolved without a theme, so theme-dependent color resources give their default
    // value.
    val colorFrom = resources.getColor(fromRes)
    val colorTo = resources.getColor(toRes)
    // ArgbEvaluator blends each channel separately, so intermediate frames fade between the two
    // colors.
    val backgroundAnimator: ValueAnimator = ValueAnimator.ofObject(ArgbEvaluator(), colorFrom, colorTo)

    with(backgroundAnimator) {
        // In milliseconds, so one second.
        duration = 1000
        // ArgbEvaluator yields Int, so this cast holds for every frame.
        addUpdateListener { animator -> setBackgroundColor(animator.animatedValue as Int) }
        start()
    }
}

/**
 * Add `onScrollListener` for [RecyclerView] with only know change in y-axis. Nothing more
 *
 * @param onChangedY Method called in `onScrolled` on [RecyclerView.OnScrollListener.onScrolled].
 * Parameter represents scroll on y-axis
 */
fun RecyclerView.addOnScrollListener(onChangedY: (i: Int) -> Unit) {
    this.addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // dy is positive when content moves toward the end of the list, negative toward the
            // start, and 0 on the call made after a layout.
            onChangedY(dy)
        }
    })
}

/**
 * Hides [FloatingActionButton] when list is scrolled to bottom and shows if scrolling upwards
 *
 * @param fab [FloatingActionButton] that needs to be hidden on scroll down
 */
fun RecyclerView.hideFabOnScroll(fab: FloatingActionButton?) {
    // Resolves to the lambda overload above; the member takes an abstract class, which a lambda
    // cannot convert to.
    this.addOnScrollListener { i ->
        if (i > 0) {
            fab?.hide()
        } else {
            // Also runs for dy == 0, so the button is shown after a layout pass.
            fab?.show()
        }
    }
}
