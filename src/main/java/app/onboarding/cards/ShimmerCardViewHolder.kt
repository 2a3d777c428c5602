/*
 * Holds a card cell's views and draws an animated two-color gradient stroke around its rounded
 * card. startAnimation stops any earlier run, schedules the rounded path to be built after layout,
 * and wraps the card background in an overlay drawable that paints the border after the original
 * background. It then runs an endless animator whose progress value is read by each redraw.
 * stopAnimation cancels the animator, but the overlay stays installed.
 */
package app.onboarding.cards

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R
import com.google.android.material.card.MaterialCardView

class ShimmerCardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val icon: ImageView = view.findViewById(R.id.coinbaseIcon)
    val name: TextView = view.findViewById(R.id.coinbaseName)
    val recommendedText: TextView = view.findViewById(R.id.recommendedText)
    val borderCard: MaterialCardView = view.findViewById(R.id.coinbaseBorderCard)
    
    // Shimmer animation properties
    private var animator: ValueAnimator? = null
    private var progress = 0f
    private val startColor = Color.parseColor("#4CAF50")
    private val endColor = Color.parseColor("#26A69A")
    
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Converts 12dp to pixels; at density 2.0 this gives 24px.
     */
    private val cornerRadius = 12f * view.resources.displayMetrics.density
    private val borderPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = 1f * view.resources.displayMetrics.density // 1dp border
    }
    private val clipPath: Path = Path()
    private val borderRect = RectF()
    
    init {
        // Remove default border
        borderCard.strokeWidth = 0
    }
    
    fun startAnimation() {
        // Stopping first keeps repeated calls from leaving two animators updating progress at
        // once.
        stopAnimation()

        // Build the rounded path once laid out and add an overlay that draws the border
        borderCard.post { rebuildClipPath() }
        // A second call finds the overlay already installed and returns, so the draw lambda from
        // the first call stays in place.
        wrapBackground(borderCard) { canvas -> drawBorderGradient(canvas) }

        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            // Each sweep of progress from 0 to 1 takes two seconds and then restarts from 0, with
            // no end.
            duration = 2000L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { animator ->
                progress = animator.animatedValue as Float
                borderCard.invalidate()          // <-- force redraw
            }
        }
        animator?.start()
    }
    
    /** Wraps any existing background with a Drawable that calls onDraw after it paints */
    class BackgroundOverlayDrawable(
        private val drawable: Drawable?,
        private val onDraw: (Canvas) -> Unit
    ) : Drawable() {
        /**
         * The original background is painted first, so the gradient border lands on top of it.
         */
        override fun draw(canvas: Canvas) {
            drawable?.draw(canvas)
            onDraw(canvas)
        }
        override fun onBoundsChange(bounds: Rect) {
            // Forwarding the bounds makes the wrapped background fill the same area as the
            // overlay.
            drawable?.bounds = bounds
        }
        /**
         * Alpha and color filter requests are dropped and are not passed on to the wrapped
         * drawable.
         */
        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: ColorFilter?) {}
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

    private fun wrapBackground(cardView: MaterialCardView, onDraw: (Canvas) -> Unit) {
        val current = cardView.background
        if (current is BackgroundOverlayDrawable) return
        cardView.background = BackgroundOverlayDrawable(current, onDraw)
    }

    fun stopAnimation() {
        animator?.cancel()
        animator = null
        // Clear any pending callbacks
        handler.removeCallbacksAndMessages(null)
    }

    private fun rebuildClipPath() {
        // inset the rect by half the stroke so it doesn't clip the stroke
        val inset = borderPaint.strokeWidth / 2
        // At density 2.0 the stroke is 2px and the inset is 1px, so a 300x100 card gets a rect
        // from (1,1) to (299,99).
        borderRect.set(inset, inset, borderCard.width - inset, borderCard.height - inset)
        // Resetting first stops an outline from an earlier size staying in the path.
        clipPath.reset()
        clipPath.addRoundRect(borderRect, cornerRadius, cornerRadius, Path.Direction.CW)
    }

    /**
     * Until the posted rebuild has run, clipPath is empty and nothing is drawn.
     */
    private fun drawBorderGradient(canvas: Canvas) {
        val width = borderCard.width.toFloat()
        // gradient start moves left and its end moves right as progress grows
        val gradient = LinearGradient(
            -width * progress, 0f,
            width * (1 + progress), 0f,
            intArrayOf(startColor, endColor, startColor, endColor, startColor),
            floatArrayOf(0f, 0.25f, 0.5f, 0.75f, 1f),
            Shader.TileMode.CLAMP
        )
        // A new shader is built on every draw because progress changes each frame.
        borderPaint.shader = gradient
        // Respect rounded corners so the stroke lands on the card's path
        canvas.drawPath(clipPath, borderPaint)
    }
}
