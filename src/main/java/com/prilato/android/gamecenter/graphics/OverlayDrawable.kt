/*
 * Draws a backdrop image centered on the canvas origin and, when the count is positive, a filled
 * circle holding the count in the backdrop's lower-right quarter. Paints and positions are
 * computed once in init from the backdrop's intrinsic size, and draw only reuses them.
 */
package com.prilato.android.gamecenter.graphics

import android.app.Activity
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.graphics.toColorInt

/*
 * Drawable to display count.
 *
 */

class OverlayDrawable(activity: Activity, backdropResId: Int): Drawable() {
    companion object {
        private val HALO_BG_COLOR = "#009bdb".toColorInt()
        private val COUNT_TEXT_COLOR = "#ffffff".toColorInt()
        private const val COUNT_SIZE_SCALE = 0.6f

        private val LOG_TAG = OverlayDrawable::class.java.simpleName
    }

    var count = 0
        set(cnt) {
            // Calls invalidateSelf so the host redraws with the new number.
            field = cnt
            invalidateSelf()
        }

    // <editor-fold desc="Rendering-internal stuff">

    private val backdrop: Drawable?
    private val backdropRect: Rect
    private val haloPaint: Paint
    private val haloPos: PointF
    private val haloRadius: Float
    private val countPaint: Paint
    private val countPos: PointF

    // </editor-fold>

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(cf: ColorFilter?) {
    }

    override fun draw(canvas: Canvas) {
        Log.v(LOG_TAG, "draw()")

        // Bounds are reset on every draw, so the backdrop ignores this drawable's own bounds and
        // stays centered on the origin.
        backdrop!!.bounds = backdropRect
        backdrop.draw(canvas)

        if (count > 0) {
            canvas.drawCircle(haloPos.x, haloPos.y, haloRadius, haloPaint)
            // At most two digits are drawn: 7 shows "7" and 150 shows "..".
            val str = if (count < 100) "$count" else ".."
            canvas.drawText(str, countPos.x, countPos.y, countPaint)
        }
    }

    override fun getOpacity() = PixelFormat.TRANSLUCENT

    // <editor-fold desc="Initialization">

    init {
        backdrop = ContextCompat.getDrawable(activity, backdropResId)

        // The !! makes construction throw if the resource cannot be loaded.
        val backdropHalfWidth = backdrop!!.intrinsicWidth / 2
        val backdropHalfHeight = backdrop.intrinsicHeight / 2

        haloPaint = Paint().apply {
            color = HALO_BG_COLOR
            style = Paint.Style.FILL
        }
        countPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = COUNT_TEXT_COLOR
            textAlign = Paint.Align.CENTER
            // For an 80px tall backdrop, the half height is 40, so the text size is 0.6 × 40 =
            // 24px.
            textSize = COUNT_SIZE_SCALE * backdropHalfHeight
        }

        backdropRect = Rect(-backdropHalfWidth, -backdropHalfHeight,
                backdropHalfWidth, backdropHalfHeight)

        // For a 100px wide backdrop, the center x is 25 and the radius is 25, so the circle spans
        // from the vertical center line to the right edge.
        haloPos = PointF(backdropHalfWidth / 2f, backdropHalfHeight / 2f)
        haloRadius = backdropHalfWidth / 2f

        Rect().let { rect ->
            countPaint.getTextBounds("0", 0, 1, rect)

            // The baseline is centered using the height of a "0". With half height 40, glyph
            // height 17 and descent 6, it is 40 − (40 − 17 + 6) / 2 = 25.5.
            countPos = PointF(haloPos.x,
                    backdropHalfHeight - (backdropHalfHeight - rect.height() +
                            countPaint.descent()) / 2)
        }
    }

    // </editor-fold>
}
