/*
 * Changing the count requests a new layout and a redraw, because the wanted width depends on it,
 * while changing the selection only redraws. onMeasure and onDraw both take the row's extent from
 * contentWidth, so the measured size and the drawn row agree. The dot size, spacing and both
 * colours are read from resources once, at construction.
 */
package com.prilato.android.gamecenter.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.prilato.android.gamecenter.R

/**
 * A page indicator: a centred row of [dotCount] dots, the one at index [selected] (0-based)
 * highlighted; -1 highlights none.
 */
class DotsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    var dotCount: Int = 0
        set(value) {
            // Negative counts are clamped to zero, so contentWidth and the draw loop never work
            // with a negative count.
            field = maxOf(0, value)
            requestLayout()
            invalidate()
        }

    var selected: Int = -1
        set(value) {
            // Any value is stored unchecked: an index outside 0 until dotCount matches no dot in
            // onDraw, so nothing is highlighted.
            field = value
            invalidate()
        }

    private val dotSize = resources.getDimension(R.dimen.dots_size)
    private val dotSpacing = resources.getDimension(R.dimen.dots_spacing)
    private val selectedColor = ContextCompat.getColor(context, R.color.dots_selected)
    private val unselectedColor = ContextCompat.getColor(context, R.color.dots_unselected)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * This is the dots plus the gaps between them; for example, 3 dots of 8 px with 4 px spacing
     * give 3*8 + 2*4 = 32. With zero dots, maxOf keeps the gap term at 0 instead of negative.
     */
    private val contentWidth: Float
        get() = dotCount * dotSize + maxOf(0, dotCount - 1) * dotSpacing

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Rounding up keeps a fractional last dot from being clipped, and resolveSize then applies
        // the parent's constraint.
        val width = paddingLeft + paddingRight + Math.ceil(contentWidth.toDouble()).toInt()
        val height = paddingTop + paddingBottom + Math.ceil(dotSize.toDouble()).toInt()
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = dotSize / 2
        val innerWidth = width - paddingLeft - paddingRight
        val innerHeight = height - paddingTop - paddingBottom
        // The first centre is half the leftover inner width in, plus one radius. If the view is
        // narrower than the row, that offset goes negative and the outer dots spill past the
        // padding.
        var cx = paddingLeft + (innerWidth - contentWidth) / 2 + radius
        val cy = paddingTop + innerHeight / 2f
        for (i in 0 until dotCount) {
            paint.color = if (i == selected) selectedColor else unselectedColor
            canvas.drawCircle(cx, cy, radius, paint)
            cx += dotSize + dotSpacing
        }
    }
}
