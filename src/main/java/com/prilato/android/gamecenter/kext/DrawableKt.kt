/*
 * Tints a drawable through DrawableCompat from Lollipop on, and through an SRC_IN colour filter
 * before that; mutate() keeps the tint off other drawables that share its state.
 */
package com.prilato.android.gamecenter.kext

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.annotation.ColorInt
import androidx.core.graphics.drawable.DrawableCompat

fun Drawable.tintify(@ColorInt color: Int) = when {
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> DrawableCompat.setTint(mutate(), color)
    else -> mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN)
}
