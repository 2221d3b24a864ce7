package com.prilato.android.gamecenter.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.prilato.android.gamecenter.R

/**
 * A label drawn on a ribbon: a filled band behind the text whose right end is cut into a
 * swallow-tail notch.
 */
class RibbonView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle)
    : AppCompatTextView(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.ribbon_background)
    }
    private val path = Path()
    private val notchDepth = resources.getDimensionPixelSize(R.dimen.ribbon_notch_depth)

    init {
        setTextColor(ContextCompat.getColor(context, R.color.ribbon_text))
        // Room for the text clear of the notch.
        val padding = resources.getDimensionPixelSize(R.dimen.ribbon_padding)
        setPadding(padding, padding / 2, padding + notchDepth, padding / 2)
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        path.reset()
        path.moveTo(0f, 0f)
        path.lineTo(w, 0f)
        path.lineTo(w - notchDepth, h / 2)
        path.lineTo(w, h)
        path.lineTo(0f, h)
        path.close()
        canvas.drawPath(path, paint)
        super.onDraw(canvas)
    }
}
