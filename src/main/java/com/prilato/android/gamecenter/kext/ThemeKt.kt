package com.prilato.android.gamecenter.kext

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat

/** The colour a theme attribute stands for, or 0 when it is missing or not a colour. */
@ColorInt
fun Context.resolveColor(@AttrRes attr: Int): Int {
    val value = TypedValue()
    if (!theme.resolveAttribute(attr, value, true)) return 0
    return when {
        value.type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT -> value.data
        value.resourceId != 0 -> try {
            ContextCompat.getColor(this, value.resourceId)
        } catch (e: Resources.NotFoundException) {
            0
        }
        else -> 0
    }
}
