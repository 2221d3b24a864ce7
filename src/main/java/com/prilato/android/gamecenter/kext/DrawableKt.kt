package com.prilato.android.gamecenter.kext

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.annotation.ColorInt
import androidx.core.graphics.drawable.a_2

fun Drawable.tintify(@ColorInt color: Int) = when {
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> a_2.b(this, color)
    else -> mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN)
}
