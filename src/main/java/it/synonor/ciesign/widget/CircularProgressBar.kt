/*
 * Draws a progress ring made of a full oval track and an arc swept clockwise from the top in
 * proportion to progress over max. setupPaints runs once from init: it reads the XML attributes
 * and builds both paints. onMeasure forces a square size and insets the shared bounds by half the
 * stroke width, and onDraw draws into those bounds. Because the progress setter invalidates, every
 * animation frame and every reset or complete call redraws the ring. Only the animator from
 * setProgressWithAdHocAnimation is kept, and reset and complete cancel that one alone.
 */
package it.synonor.ciesign.widget

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.annotation.ColorRes
import it.synonor.ciesign.AttrIds
import it.synonor.ciesign.R
import kotlin.math.roundToInt

/**
 * Anello circolare di progressione con animazioni di completamento.
 *
 * @constructor Crea una nuova istanza con contesto e attributi XML forniti.
 * @param context Contesto Android.
 * @param attrs Attributi XML.
 */
class CircularProgressBar(
    context: Context,
    attrs: AttributeSet
) : View(context, attrs) {

    companion object {
        private const val ANIM_DURATION_LINEAR_MS = 1500L
    }

    private var bounds: RectF? = null
    private var trackPaint: Paint? = null
    private var progressPaint: Paint? = null

    private var animator: ValueAnimator? = null

    private var variant: Int = 0
    private var strokeWidth: Float = 4.0f
    /**
     * Interpreted relative to max, so it is a percentage only while max stays 100; each
     * assignment, animator frames included, schedules a redraw.
     */
    var progress: Float = 0.0f
        set(value) {
            field = value
            invalidate()
        }

    private var max: Int = 100
    /**
     * Canvas angles start at three o'clock and grow clockwise, so -90 puts the start of the arc at
     * twelve o'clock.
     */
    private val startAngle: Int = -90

    @ColorRes
    private var colorRes: Int = R.color.primaryColor

    private fun withAlpha(color: Int, alpha: Float): Int =
        Color.argb(
            (Color.alpha(color) * alpha).roundToInt(),
            Color.red(color),
            Color.green(color),
            Color.blue(color)
        )

    init {
        setupPaints(context = context, attrs = attrs)
    }

    private fun setupPaints(context: Context, attrs: AttributeSet) {
        bounds = RectF()

        context.theme.obtainStyledAttributes(
            attrs,
            AttrIds.circularProgressBar,
            0, 0
        ).apply {
            try {
                // The numbers are positions in the AttrIds.circularProgressBar array, and each
                // read falls back to the field's current value when the attribute is absent;
                // recycle in finally releases the typed array even if a read throws.
                strokeWidth = getDimension(3, strokeWidth)
                progress = getFloat(2, progress)
                colorRes = getResourceId(4, colorRes)
                variant = getInt(1, variant)
                max = getInt(0, max)
            } finally {
                recycle()
            }
        }

        trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = withAlpha(colorRes, 0.0f)
            style = Paint.Style.STROKE
            strokeWidth = this@CircularProgressBar.strokeWidth
        }

        progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = context.getColor(colorRes)
            style = Paint.Style.STROKE
            strokeWidth = this@CircularProgressBar.strokeWidth
        }
    }

    /**
     * Acts only after setProgressWithAdHocAnimation has created an animator; before that, progress
     * is left unchanged.
     */
    fun reset() {
        animator?.apply {
            if (isRunning) {
                cancel()
            }
            progress = 0f
        }
    }

    fun complete() {
        animator?.apply {
            if (isRunning) {
                cancel()
            }
            // Sets 100 whatever max is, which fills the ring only while max is 100.
            progress = 100f
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawOval(bounds!!, trackPaint!!)
        // The sweep is 360 times progress over max; for example progress 25 with max 100 gives 90
        // degrees, a quarter ring.
        canvas.drawArc(bounds!!, startAngle.toFloat(), (360 * progress) / max, false, progressPaint!!)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val minHeight = suggestedMinimumHeight
        val height = getDefaultSize(minHeight, heightMeasureSpec)

        val minWidth = suggestedMinimumWidth
        val width = getDefaultSize(minWidth, widthMeasureSpec)

        // Takes the smaller side so the ring stays circular; a 300 by 200 measurement becomes 200
        // by 200.
        val size = minOf(width, height)
        setMeasuredDimension(size, size)

        // A stroke is centred on its path, so the half-stroke inset keeps it inside the view; with
        // stroke 4 and size 200 the bounds run from 2 to 198.
        bounds!!.set(
            0f + strokeWidth/2f,
            0f + strokeWidth/2f,
            size.toFloat() - strokeWidth/2f,
            size.toFloat() - strokeWidth/2f
        )
    }

    /**
     * Imposta il progresso con una [ValueAnimator] ad-hoc (ValueAnimator per ottenere lo stato
     * di avanzamento del progresso durante l'animazione).
     */
    fun setProgressWithAdHocAnimation(durationInMillis: Long) {
        // Animates toward 98 with deceleration, so the ring stops short of full until complete
        // sets 100. The new animator replaces the stored one without cancelling it.
        animator = ValueAnimator.ofFloat(98f).apply {
            duration = durationInMillis
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                progress = it.animatedValue as Float
            }
            start()
        }
    }

    /**
     * Imposta il progresso con una [ObjectAnimator] (accelerata).
     */
    fun setProgressWithAnimation(progress: Float) {
        // The "progress" property is driven through its setter, from the current value to the
        // target over 1500 ms. This animator is not stored, so reset and complete cannot cancel
        // it.
        ObjectAnimator.ofFloat(this, "progress", progress).apply {
            duration = ANIM_DURATION_LINEAR_MS
            interpolator = AccelerateInterpolator()
        }.start()
    }
}
