package com.prilato.android.gamecenter.utility

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

/**
 * A LinkMovementMethod that first offers a tapped link's URL to [onLinkClickedListener]; a link the
 * listener doesn't handle (returns false) opens as usual.
 */
class CustomLinkMovementMethod : LinkMovementMethod() {
    fun interface OnLinkClickedListener {
        /** Returns true when the click on the link to [url] was handled. */
        fun onLinkClicked(url: String): Boolean
    }

    var onLinkClickedListener: OnLinkClickedListener? = null

    fun setOnLinkClicked(handler: (String) -> Boolean) {
        onLinkClickedListener = OnLinkClickedListener(handler)
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val listener = onLinkClickedListener
        if (listener != null && event.action == MotionEvent.ACTION_UP) {
            val layout = widget.layout
            if (layout != null) {
                val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
                val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
                val offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x.toFloat())
                val span = buffer.getSpans(offset, offset, URLSpan::class.java).firstOrNull()
                if (span != null && listener.onLinkClicked(span.url)) {
                    return true
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event)
    }
}
