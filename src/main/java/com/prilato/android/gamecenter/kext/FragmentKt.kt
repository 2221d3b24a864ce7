/*
 * Fragment form of vector that delegates to its activity and gives null while the fragment is
 * detached from one.
 */
package com.prilato.android.gamecenter.kext

import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment

@Suppress("UNUSED")
fun Fragment.vector(@DrawableRes resId: Int, @ColorRes tint: Int = 0): Drawable? =
        activity?.vector(resId, tint)
