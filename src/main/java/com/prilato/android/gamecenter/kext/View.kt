/*
 * Extension helpers for Android views: resource and context shortcuts on RecyclerView view
 * holders, keyboard hiding, Glide image loading, snap-position lookup, themed inflation and easier
 * access to compound drawables, radio selection and tab selection. Each helper stands alone, with
 * no shared state and no required call order.
 */
package com.prilato.android.gamecenter.kext

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import com.bumptech.glide.GenericTransitionOptions
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.prilato.android.gamecenter.R
import com.google.android.material.tabs.TabLayout
import android.view.inputmethod.InputMethodManager
import androidx.core.content.getSystemService

fun RecyclerView.ViewHolder.getString(@StringRes resId: Int): String? = itemView.resources.getString(resId)
fun RecyclerView.ViewHolder.getString(@StringRes resId: Int, vararg formatArgs: Any?): String? = itemView.resources.getString(resId, *formatArgs)
inline val RecyclerView.ViewHolder.context: Context get() = itemView.context
inline val RecyclerView.ViewHolder.resources: Resources get() = itemView.context.resources

fun View.hideSoftKeyboard() {
    // The view's own window token selects the window whose keyboard is hidden. The !! throws if
    // the input method service is missing.
    context.getSystemService<InputMethodManager>()!!.hideSoftInputFromWindow(windowToken, 0)
}

// protocol-relative urls get an https scheme
fun ImageView.setImageUrl(url: String?, @DrawableRes placeholderResId: Int = 0) {
    // A null url returns early, leaving the view's current image untouched.
    if (url == null) return
    try {
        // Any exception thrown while building or starting the Glide request is logged rather than
        // rethrown.
        Glide.with(context).asDrawable()
            .load("${if (url.startsWith("//")) "https:$url" else url}")
            .transition(GenericTransitionOptions.with(R.anim.fade_in_image_load))
            .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).placeholder(placeholderResId))
            .into(this)
    } catch (ex: Exception) { Log.e("ImageView.setImageUrl", "Error: $ex") }
}

fun SnapHelper.visibleIndex(rv: RecyclerView): Int {
    // Returns -1 when the snap helper finds no view to snap to.
    val view = findSnapView(rv.layoutManager) ?: return -1
    // The layout manager must be a LinearLayoutManager, or this cast throws.
    return (rv.layoutManager as LinearLayoutManager).getPosition(view)
}

// material theme with xml inflater
fun LayoutInflater.wrapWithTheme(@StyleRes themeId: Int): LayoutInflater = cloneInContext(ContextThemeWrapper(context, themeId))

/**
 * compoundDrawables is ordered left, top, right, bottom. Each setter in this group clears the
 * other three sides.
 */
inline var TextView.leftDrawable: Drawable?
    get() = compoundDrawables[0]
    set(d) = setCompoundDrawablesWithIntrinsicBounds(d, null, null, null)

inline var TextView.topDrawable: Drawable?
    get() = compoundDrawables[1]
    set(d) = setCompoundDrawablesWithIntrinsicBounds(null, d, null, null)

inline var TextView.rightDrawable: Drawable?
    get() = compoundDrawables[2]
    set(d) = setCompoundDrawablesWithIntrinsicBounds(null, null, d, null)

inline var TextView.bottomDrawable: Drawable?
    get() = compoundDrawables[3]
    set(d) = setCompoundDrawablesWithIntrinsicBounds(null, null, null, d)

/**
 * An id of 0, or an id with no matching view, yields -1. The setter ignores indexes whose child is
 * missing or is not a RadioButton.
 */
inline var RadioGroup.checkedRadioButtonIndex: Int get() = checkedRadioButtonId.let { if (it == 0) -1 else findViewById<View>(it)?.let { indexOfChild(it) } ?: -1 }
    set(i) { (this.getChildAt(i) as? RadioButton)?.isChecked = true }

/**
 * A position of -1 means no tab is selected, so this returns null.
 */
inline val TabLayout.selectedTab: TabLayout.Tab?
    get() = selectedTabPosition.let { if (it > -1) getTabAt(it) else null }
