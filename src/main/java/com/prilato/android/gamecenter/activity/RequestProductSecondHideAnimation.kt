/*
 * Same as the first hide step: the animation is unused and the view becomes GONE.
 */
package com.prilato.android.gamecenter.activity

import android.view.View
import android.view.animation.Animation

object RequestProductSecondHideAnimation : (Animation, View) -> Unit {
    override fun invoke(animation: Animation, view: View) {
        view.visibility = View.GONE
    }
}
