package com.prilato.android.gamecenter.kext

import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar

/**
 * Shows [message] in a snackbar on this view (nothing when the view is null). [block] sets the snackbar up (an action, the text
 * view) before it shows; it gets the snackbar as receiver and as argument.
 */
fun View?.snackbar(message: CharSequence, duration: Int = Snackbar.LENGTH_LONG,
                   action: (Snackbar.(Snackbar) -> Unit)? = null) {
    this ?: return
    Snackbar.make(this, message, duration).apply { action?.invoke(this, this) }.show()
}

/** [focusShifterProvider] gives the view that takes the focus once the message shows. */
fun View?.snackbar(@StringRes resId: Int, duration: Int = Snackbar.LENGTH_LONG,
                   focusShifterProvider: (() -> View?)? = null, action: (Snackbar.(Snackbar) -> Unit)? = null) {
    this ?: return
    snackbar(resources.getText(resId), duration, action)
    focusShifterProvider?.invoke()?.requestFocus()
}

/** The text view that shows the snackbar's message. */
val Snackbar.textView: TextView?
    get() = view.findViewById(com.google.android.material.R.id.snackbar_text)

/** Shows a toast when the fragment is attached; does nothing otherwise. */
fun Fragment.toast(message: CharSequence, duration: Int = Toast.LENGTH_SHORT) {
    context?.let { Toast.makeText(it, message, duration).show() }
}

fun Fragment.toast(@StringRes resId: Int, duration: Int = Toast.LENGTH_SHORT) {
    context?.let { Toast.makeText(it, resId, duration).show() }
}

/** The fragment's resources, or null when it is not attached. */
val Fragment.resourcesOrNull get() = context?.resources

/** The string, or null when the fragment is not attached. */
fun Fragment.getStringOrNull(@StringRes resId: Int): String? = context?.getString(resId)
