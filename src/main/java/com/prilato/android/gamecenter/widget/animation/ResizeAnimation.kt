/*
 * Animates a view's height between zero and its measured height, which is recorded once at
 * construction, by rewriting layoutParams.height each frame.
 */
package com.prilato.android.gamecenter.widget.animation

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation

/** Animates the view's height: a non-negative direction expands it, a negative one collapses it. */
class ResizeAnimation(private val view: View, private val direction: Int) : Animation() {

    private val measuredHeight: Int

    init {
        view.measure(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Captured once, so later content changes don't alter the target height.
        measuredHeight = view.measuredHeight
    }

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        // A finished expansion ends on WRAP_CONTENT instead of a fixed height, while a finished
        // collapse reaches 0.
        if (interpolatedTime == 1f && direction >= 0) {
            view.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        } else if (direction >= 0) {
            // For example, 200 at time 0.25 gives 50.
            view.layoutParams.height = (measuredHeight * interpolatedTime).toInt()
        } else {
            view.layoutParams.height = (measuredHeight * (1 - interpolatedTime)).toInt()
        }
        // The new height takes effect only after a layout pass.
        view.requestLayout()
    }

    override fun willChangeBounds(): Boolean = true
}
