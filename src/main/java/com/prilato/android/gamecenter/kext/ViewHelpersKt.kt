package com.prilato.android.gamecenter.kext

import android.annotation.SuppressLint
import android.text.TextUtils
import android.app.Activity
import android.content.Context
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.AnimRes
import androidx.annotation.LayoutRes

/** VISIBLE when [visible], else GONE. */
fun View?.setVisible(visible: Boolean) {
    this?.visibility = if (visible) View.VISIBLE else View.GONE
}

/** GONE when [gone], else VISIBLE. */
fun View?.setGone(gone: Boolean = true) = setVisible(!gone)

/** Hides the text view when it has no text, shows it otherwise. */
fun TextView?.goneIfEmpty() = setVisible(!this?.text.isNullOrEmpty())

/** Scrolls the text sideways when it doesn't fit on its one line. */
fun TextView.applyMarquee() {
    setSingleLine()
    ellipsize = TextUtils.TruncateAt.MARQUEE
    marqueeRepeatLimit = -1
    isSelected = true
}

fun View.enabledIf(enabled: Boolean) {
    isEnabled = enabled
}

fun ViewGroup.inflate(@LayoutRes layoutId: Int, attachToRoot: Boolean = false): View =
        LayoutInflater.from(context).inflate(layoutId, this, attachToRoot)

/** The text of the field as a String. */
fun EditText.textValue(): String = text.toString()

/** Runs [block] with this view once it has been laid out (at once if it already has a size). */
fun <V : View> V.whenLaidOut(block: (V) -> Unit) {
    if (width > 0 || height > 0) {
        block(this)
        return
    }
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            viewTreeObserver.removeOnGlobalLayoutListener(this)
            block(this@whenLaidOut)
        }
    })
}

/**
 * Plays the animation [animRes] on this view, calling [onStart] when it starts and [onEnd] when
 * it ends (each with this view).
 */
fun View?.runAnimation(@AnimRes animRes: Int, onStart: ((View) -> Unit)? = null, onEnd: ((View) -> Unit)? = null) {
    val view = this ?: return
    val animation = AnimationUtils.loadAnimation(context, animRes)
    animation.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(a: Animation?) {
            onStart?.invoke(view)
        }

        override fun onAnimationEnd(a: Animation?) {
            onEnd?.invoke(view)
        }

        override fun onAnimationRepeat(a: Animation?) {}
    })
    startAnimation(animation)
}

@SuppressLint("SetJavaScriptEnabled")
fun WebView.executeJavaScript(script: String) {
    evaluateJavascript(script, null)
}

/** Adds [css] to the head of the loaded page as a style element. */
fun WebView.injectCss(css: String) {
    val base64 = Base64.encodeToString(css.toByteArray(), Base64.NO_WRAP)
    executeJavaScript("(function() { var style = document.createElement('style');" +
            " style.innerHTML = window.atob('$base64');" +
            " document.head.appendChild(style); })();")
}

/** Hides the soft keyboard shown for the focused view of this activity. */
fun Activity.hideSoftKeyboard() {
    val view = currentFocus ?: window?.decorView ?: return
    (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(view.windowToken, 0)
}

/** The text of the field without leading and trailing blanks. */
val EditText.normalizedText: String
    get() = text.toString().trim()
