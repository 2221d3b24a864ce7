/*
 * Ignores the animation and sets the view to GONE, so it stops taking layout space.
 */
package com.prilato.android.gamecenter.activity

import android.view.View
import android.view.animation.Animation

object RequestProductFirstHideAnimation : (Animation, View) -> Unit {
    override fun invoke(animation: Animation, view: View) {
        view.visibility = View.GONE
    }
}
