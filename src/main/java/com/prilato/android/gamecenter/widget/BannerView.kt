/*
 * Draws a horizontal strip that holds a stretching text view and a close button, both built in
 * code rather than inflated from a layout. The text is read once, from the android:text attribute,
 * when the view is created. The click and close listeners are kept in nullable fields, so a tap
 * before a listener is set does nothing. The close button still hides the banner even when no
 * close listener is set.
 */
package com.prilato.android.gamecenter.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.prilato.android.gamecenter.R

/**
 * A dismissable message strip: its text (android:text) and a close button. A tap on the strip
 * calls the click listener; the close button hides the banner and calls the close listener.
 */
class BannerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    private var onBannerClick: (() -> Unit)? = null
    private var onBannerClose: (() -> Unit)? = null

    private val message = TextView(context).apply {
        // The typed array is recycled right after this single read, as TypedArray requires.
        val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
        text = a.getText(0)
        a.recycle()
        setTextColor(ContextCompat.getColor(context, R.color.banner_text))
    }

    private val closeButton = ImageButton(context).apply {
        setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
        // A transparent background lets the banner colour show behind the icon.
        setBackgroundColor(0)
        contentDescription = context.getString(R.string.banner_close)
        setOnClickListener {
            // GONE also releases the banner's layout space. Nothing in this class makes it visible
            // again.
            this@BannerView.visibility = View.GONE
            onBannerClose?.invoke()
        }
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(ContextCompat.getColor(context, R.color.banner_background))
        val padding = resources.getDimensionPixelSize(R.dimen.banner_padding)
        setPadding(padding, padding, padding, padding)
        // A width of 0 with weight 1 lets the message fill all the width the close button leaves.
        addView(message, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(closeButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        setOnClickListener { onBannerClick?.invoke() }
    }

    fun setOnBannerClickListener(listener: () -> Unit) {
        onBannerClick = listener
    }

    fun setOnBannerCloseListener(listener: () -> Unit) {
        onBannerClose = listener
    }
}
