/*
 * A small DSL for alert dialogs. A block sets fields on AlertDialogBuilder, and build copies them
 * onto an AlertDialog.Builder, adding only the title, message and buttons that were set. alert
 * builds and shows the dialog. showPrompt uses it for an accept and cancel question whose answer
 * arrives through one callback.
 */
package com.prilato.android.gamecenter.kext

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/** What an alert shows: title, message, whether it can be cancelled, and up to three buttons. */
class AlertDialogBuilder(val context: Context) {
    /**
     * 0 means no title. The JVM setter name is changed because the default name would clash with
     * the setTitle(Int) function below.
     */
    @StringRes
    @set:JvmName("assignTitle")
    var title: Int = 0
    var message: CharSequence? = null
    var isCancelable = true
    val positiveButton = Button()
    val negativeButton = Button()
    val neutralButton = Button()

    fun setTitle(@StringRes resId: Int) {
        title = resId
    }

    fun setMessage(@StringRes resId: Int) {
        // The text is resolved now, so later changes to the context do not affect it.
        message = context.getText(resId)
    }

    class Button {
        @StringRes
        internal var textResId = 0
        internal var listener: ((DialogInterface, Int) -> Unit)? = null

        fun set(@StringRes resId: Int, onClick: (DialogInterface, Int) -> Unit) {
            textResId = resId
            listener = onClick
        }

        /**
         * Allows the call form `positiveButton(res) { d, w -> }`.
         */
        operator fun invoke(@StringRes resId: Int, onClick: (DialogInterface, Int) -> Unit) = set(resId, onClick)

        internal fun applyTo(builder: AlertDialog.Builder, which: Int) {
            // A button without text is left off the dialog, even if a listener was set.
            if (textResId == 0) return
            // The wrapper reads `listener` at click time, so a listener set after build still
            // runs.
            val onClick = DialogInterface.OnClickListener { d, w -> listener?.invoke(d, w) }
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> builder.setPositiveButton(textResId, onClick)
                DialogInterface.BUTTON_NEGATIVE -> builder.setNegativeButton(textResId, onClick)
                else -> builder.setNeutralButton(textResId, onClick)
            }
        }
    }

    fun build(): AlertDialog = AlertDialog.Builder(context).apply {
        // A title id of 0 is skipped, matching the default.
        if (title != 0) setTitle(title)
        message?.let { setMessage(it) }
        setCancelable(isCancelable)
        positiveButton.applyTo(this, DialogInterface.BUTTON_POSITIVE)
        negativeButton.applyTo(this, DialogInterface.BUTTON_NEGATIVE)
        neutralButton.applyTo(this, DialogInterface.BUTTON_NEUTRAL)
    }.create()
}

/** Builds an alert with [block] and shows it. */
fun Activity.alert(block: AlertDialogBuilder.() -> Unit): AlertDialog =
        AlertDialogBuilder(this).apply(block).build().apply { show() }

/**
 * Shows [messageRes] with an accept button ([acceptRes]) and a cancel button; [onResult] gets
 * true when the user accepts, false otherwise.
 */
fun Activity.showPrompt(@StringRes messageRes: Int, @StringRes acceptRes: Int, onResult: (Boolean) -> Unit): AlertDialog =
        alert {
            // Accept reports true and the cancel button reports false. Back or an outside touch
            // cancels the dialog and reports false through the cancel listener added to the built
            // dialog.
            message = getText(messageRes)
            positiveButton(acceptRes) { _, _ -> onResult(true) }
            negativeButton(android.R.string.cancel) { _, _ -> onResult(false) }
        }.apply { setOnCancelListener { onResult(false) } }
