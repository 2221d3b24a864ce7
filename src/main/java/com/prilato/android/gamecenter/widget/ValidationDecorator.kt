/*
 * Wraps a single input view (its first child) in a vertical LinearLayout and shows that view's
 * validation state. When valid it draws a coloured underline and grows a check icon on an
 * EditText; when invalid it draws the underline in another colour and shows an error TextView
 * below. FormValidator drives it through the validationState and errorMessage setters, which call
 * updateView. updateView starts animators that store their progress in animFrame and request
 * redraws, and onDraw then picks a paint by state and draws the line. The message TextView is only
 * created on the first onSizeChanged, so an invalid state set before layout is applied again at
 * that point.
 */
package com.prilato.android.gamecenter.widget

import android.animation.LayoutTransition
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.AnticipateOvershootInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.content.withStyledAttributes
import androidx.core.view.ViewCompat

import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.utility.FormValidator

class ValidationDecorator : LinearLayout, FormValidator.Decorator {
  private var linePaddingY: Float = 0f
  private var linePaddingX: Float = 0f
  private val validPaint = Paint()
  private val invalidPaint = Paint()

  private var messageView: TextView? = null

  private var iconAnimator: ValueAnimator? = null

  override var errorMessage: String? = null
    set(value) {
      val oldValue = field
      field = value
      // Only refresh when the message is currently shown (invalid state)
      if (oldValue != field && validationState == FormValidator.STATE_INVALID) updateView()
    }

  private var errorMessageSize: Float = 0f

  private var validDrawable: Drawable? = null
  private var invalidDrawable: Drawable? = null

  // 0 = validating, 1 = invalid, 2 = valid
  override var validationState: Int = FormValidator.STATE_INITIAL
    set(value) {
      // Setting the same value again is ignored, so it does not restart the animations, and an
      // unknown value throws without changing the stored state.
      if (value != field) {
        when (value) {
          FormValidator.STATE_VALID, FormValidator.STATE_INVALID, FormValidator.STATE_INITIAL -> {
            field = value

            updateView()
          }
          else -> throw IllegalArgumentException("Invalid state")
        }
      }
    }

  /**
   * Holds the interpolated fraction of the underline animator; with the anticipate-overshoot
   * interpolator it can dip below 0 and rise above 1, so the line briefly shrinks or overshoots
   * its full width.
   */
  private var animFrame: Float = 0f

  var animationDurationMillis: Long = DEFAULT_ANIMATION_DURATION_MS

  constructor(context: Context) : super(context) {
    init(context, null)
  }

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    init(context, attrs)
  }

  constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
    init(context, attrs)
  }

  private fun init(context: Context, attrs: AttributeSet?) {
    val resources = context.resources
    val metrics = resources.displayMetrics
    // Kept as a var because the styled attribute may replace it; the value is in pixels, so 2 dp
    // at density 2 gives 4 px.
    var lineThickness = DEFAULT_LINE_THICKNESS_DP * metrics.density

    linePaddingX = DEFAULT_LINE_XPADDING_DP * metrics.density
    linePaddingY = DEFAULT_LINE_YPADDING_DP * metrics.density

    validPaint.style = Paint.Style.STROKE
    validPaint.color = DEFAULT_COLOR_VALID
    invalidPaint.style = Paint.Style.STROKE
    invalidPaint.color = DEFAULT_COLOR_INVALID

    errorMessageSize = DEFAULT_ERROR_MESSAGE_SIZE_SP

    validDrawable = ContextCompat.getDrawable(context, DEFAULT_VALID_DRAWABLE)
    invalidDrawable = ContextCompat.getDrawable(context, DEFAULT_INVALID_DRAWABLE)

    // Each getter falls back to the default computed above, so a missing attribute keeps that
    // default, and dimensions are truncated to whole pixels.
    context.withStyledAttributes(attrs, R.styleable.ValidationDecorator) {
      linePaddingX = getDimensionPixelSize(
        R.styleable.ValidationDecorator_lineHorizontalPadding,
        linePaddingX.toInt()
      ).toFloat()
      linePaddingY = getDimensionPixelSize(
        R.styleable.ValidationDecorator_lineVerticalPadding,
        linePaddingY.toInt()
      ).toFloat()
      lineThickness = getDimensionPixelSize(
        R.styleable.ValidationDecorator_lineThickness,
        lineThickness.toInt()
      ).toFloat()

      validPaint.color = getColor(R.styleable.ValidationDecorator_validColor, validPaint.color)
      invalidPaint.color =
        getColor(R.styleable.ValidationDecorator_invalidColor, invalidPaint.color)

      animationDurationMillis = getInt(
        R.styleable.ValidationDecorator_animationDuration,
        animationDurationMillis.toInt()
      ).toLong()
    }

    // Stroke widths are set only after the attributes are read, so an overridden thickness reaches
    // both paints.
    validPaint.strokeWidth = lineThickness
    invalidPaint.strokeWidth = lineThickness

    orientation = VERTICAL

    // LayoutTransition retargets these animators onto the child being shown or hidden, which here
    // is the message view switching between VISIBLE and GONE.
    val transition = LayoutTransition()
    val showAnim = ObjectAnimator.ofPropertyValuesHolder(
      this,
      PropertyValuesHolder.ofFloat("alpha", 0f, 1f),
      PropertyValuesHolder.ofFloat("scaleY", 0f, 1f)
    ).apply {
      duration = 300
      // The appear animation waits 300 ms, which is the length of the hide animation.
      startDelay = 300
      interpolator = OvershootInterpolator()
    }
    transition.setAnimator(LayoutTransition.APPEARING, showAnim)

    val hideAnim = ObjectAnimator.ofPropertyValuesHolder(
      this,
      PropertyValuesHolder.ofFloat("alpha", 1f, 0f),
      PropertyValuesHolder.ofFloat("scaleY", 1f, 0f)
    ).apply {
      duration = 300
      interpolator = OvershootInterpolator()
    }
    transition.setAnimator(LayoutTransition.DISAPPEARING, hideAnim)

    layoutTransition = transition

    // Gives 4 dp of padding above and below, which is 12 px at density 3.
    val vPadding = (DEFAULT_VPADDING_DP * metrics.density).toInt()
    setPadding(0, vPadding, 0, vPadding)
    // A ViewGroup skips onDraw by default; clearing this flag is what lets the underline be drawn.
    setWillNotDraw(false)
  }

  /**
   * The decorated view is assumed to be the first child; messageView is appended later, so it
   * never takes index 0 while an input child is present.
   */
  private fun getValidatingView(): View? {
    return if (childCount > 0) getChildAt(0) else null
  }

  private fun updateView() {
    val v = getValidatingView()

    if (v is EditText) {
      when (validationState) {
        // valid: grow the check drawable in
        FormValidator.STATE_VALID -> {
          val drawable = validDrawable
          if (drawable != null) {
            // Cancels the previous icon animator so two animators never fight over the drawable's
            // bounds.
            iconAnimator?.cancel()
            iconAnimator = ValueAnimator.ofFloat(0.0f, 1.0f)
              .apply {
                addUpdateListener {
                  // Bounds scale with the fraction, so a 24 px icon at fraction 0.5 is 12×12.
                  // setCompoundDrawables uses the drawable's existing bounds, which is why they
                  // are set on every frame.
                  drawable.setBounds(
                    0,
                    0,
                    (drawable.intrinsicWidth * animatedFraction).toInt(),
                    (drawable.intrinsicHeight * animatedFraction).toInt()
                  )

                  v.setCompoundDrawables(null, null, drawable, null)
                }
                duration = animationDurationMillis
                interpolator = AnticipateOvershootInterpolator()
                start()
              }
          }
        }
        // invalid
        FormValidator.STATE_INVALID -> {
          iconAnimator?.cancel()
          // Removes the check icon; in this state the warning icon is shown on the message view
          // instead.
          v.setCompoundDrawables(null, null, null, null)
        }
      }
    }

    // The underline animation restarts on every call, including for the initial state, though
    // onDraw draws nothing for that state.
    ValueAnimator.ofFloat(0.25f, 1.0f)
      .apply {
        addUpdateListener {
          animFrame = it.animatedFraction
          ViewCompat.postInvalidateOnAnimation(this@ValidationDecorator)
        }
        duration = animationDurationMillis
        interpolator = AnticipateOvershootInterpolator()
        start()
      }

    // Stays null until the first onSizeChanged. In the initial state the message visibility is
    // left unchanged.
    messageView?.let {
      when (validationState) {
        FormValidator.STATE_INVALID -> {
          it.text = errorMessage ?: ""
          it.setCompoundDrawablesWithIntrinsicBounds(null, null, invalidDrawable, null)
          it.visibility = View.VISIBLE
        }
        FormValidator.STATE_VALID -> {
          it.visibility = View.GONE
        }
      }
    }
  }

  private fun drawLineFrame(canvas: Canvas, paint: Paint) {
    val v = getValidatingView()

    // The line sits linePaddingY below the child's bottom edge; with no child it sits linePaddingY
    // below the top.
    val y = (v?.bottom ?: 0) + linePaddingY
    // Centres the line inside the horizontal padding and grows it outward from the middle. For
    // example, width 400 and padding 12 give halfW 188 and midX 200, so animFrame 0.5 draws the
    // line from 106 to 294.
    val halfW = (width - linePaddingX * 2) / 2
    val midX = halfW + linePaddingX

    val left = midX - halfW * animFrame
    val right = midX + halfW * animFrame

    canvas.drawLine(left, y, right, y, paint)
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)

    // Skips drawing before any animation has run and on frames where the anticipate phase drops
    // the fraction to zero or below.
    if (animFrame > 0) {
      val paint = when (validationState) {
        FormValidator.STATE_INVALID -> invalidPaint
        FormValidator.STATE_VALID -> validPaint
        else -> null
      }

      paint?.let { drawLineFrame(canvas, it) }
    }
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)

    // Created once, when the first size is known, and given the invalid colour. It starts as GONE,
    // so adding it triggers no appear animation.
    if (messageView == null) {
      messageView = TextView(context).apply {
        setTextColor(invalidPaint.color)

        setPadding(
            linePaddingX.toInt(),
            linePaddingY.toInt(),
            linePaddingX.toInt(),
            linePaddingY.toInt()
          )

        textSize = errorMessageSize
        visibility = View.GONE
        gravity = Gravity.CENTER_VERTICAL

        this@ValidationDecorator.addView(this)
      }
      // Applies an invalid state that was set before the message view existed.
      if (validationState == FormValidator.STATE_INVALID) updateView()
    }
  }

  /**
   * The dp values are multiplied by display density in init, while the sp size goes straight to
   * TextView.textSize, which treats it as sp.
   */
  companion object {
    private const val DEFAULT_LINE_XPADDING_DP = 12
    private const val DEFAULT_LINE_YPADDING_DP = 2
    private const val DEFAULT_VPADDING_DP = 4
    private val DEFAULT_COLOR_VALID = Color.parseColor("#87be58")
    private val DEFAULT_COLOR_INVALID = Color.parseColor("#de4d5c")

    private const val DEFAULT_ERROR_MESSAGE_SIZE_SP = 13.0f
    private const val DEFAULT_LINE_THICKNESS_DP = 2

    private const val DEFAULT_ANIMATION_DURATION_MS = 250L

    @DrawableRes
    private const val DEFAULT_VALID_DRAWABLE = R.drawable.ic_check_circle_green

    @DrawableRes
    private const val DEFAULT_INVALID_DRAWABLE = R.drawable.ic_warning_red
  }
}
