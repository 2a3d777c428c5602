// Stand-in for MPAndroidChart (LineChart): a small View that draws the LineDataSet it is given (line, straight or
// cubic, optional fill, circles and values), the y axes' grid lines and labels, the x axis labels below the plot
// and the legend, and animates the line in with animateXY. It is a static chart: the touch, drag, scale and pinch
// settings are taken and no gestures are handled.
package com.github.mikephil.charting.charts

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.ComponentBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import kotlin.math.ceil

class LineChart @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    val description = ComponentBase()
    val legend = ComponentBase()
    val xAxis = XAxis()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    var data: LineData? = null
    var isDragEnabled = true
    private var drawGridBackground = false
    private var noDataText = "No chart data available."
    private val extraOffsets = FloatArray(4)
    private var phaseX = 1f
    private var phaseY = 1f
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 10 * density }
    private val path = Path()

    fun setTouchEnabled(enabled: Boolean) {}

    fun setScaleEnabled(enabled: Boolean) {}

    fun setPinchZoom(enabled: Boolean) {}

    fun setDrawGridBackground(enabled: Boolean) {
        drawGridBackground = enabled
    }

    fun setNoDataText(text: String) {
        noDataText = text
    }

    fun setExtraOffsets(left: Float, top: Float, right: Float, bottom: Float) {
        floatArrayOf(left, top, right, bottom).copyInto(extraOffsets)
    }

    fun animateXY(durationMillisX: Int, durationMillisY: Int) {
        runPhase(durationMillisX) { phaseX = it }
        runPhase(durationMillisY) { phaseY = it }
    }

    private fun runPhase(durationMillis: Int, setPhase: (Float) -> Unit) {
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMillis.toLong()
            addUpdateListener {
                setPhase(it.animatedValue as Float)
                invalidate()
            }
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val set = data?.dataSet
        if (set == null || set.entries.isEmpty()) {
            textPaint.color = Color.GRAY
            textPaint.textAlign = Paint.Align.CENTER
            canvas.drawText(noDataText, width / 2f, height / 2f, textPaint)
            return
        }
        val entries = set.entries
        val minX = entries.minOf { it.x }
        val maxX = entries.maxOf { it.x }.let { if (it == minX) minX + 1f else it }
        val minY = entries.minOf { it.y }
        val maxY = entries.maxOf { it.y }.let { if (it == minY) minY + 1f else it }
        val lineHeight = textPaint.textSize * 1.5f
        fun values(axis: YAxis) = axis.labelCount.coerceAtLeast(2).let { n -> List(n) { minY + it * (maxY - minY) / (n - 1) } }
        fun labelSpace(axis: YAxis) =
            if (axis.isEnabled && axis.drawsLabels) values(axis).maxOf { textPaint.measureText(axis.label(it)) } + 4 * density else 0f

        val left = paddingLeft + extraOffsets[0] * density + labelSpace(axisLeft)
        val top = paddingTop + extraOffsets[1] * density + if (legend.isEnabled) lineHeight else 0f
        val right = width - paddingRight - extraOffsets[2] * density - labelSpace(axisRight)
        val bottom = height - paddingBottom - extraOffsets[3] * density - if (xAxis.isEnabled && xAxis.drawsLabels) lineHeight else 0f
        fun px(x: Float) = left + (x - minX) / (maxX - minX) * (right - left)
        fun py(y: Float, phase: Float) = bottom - (y - minY) * phase / (maxY - minY) * (bottom - top)

        if (drawGridBackground) {
            paint.style = Paint.Style.FILL
            paint.color = Color.rgb(240, 240, 240)
            canvas.drawRect(left, top, right, bottom, paint)
        }
        paint.style = Paint.Style.STROKE
        fun yAxis(axis: YAxis, lineX: Float, labelX: Float, align: Paint.Align) {
            if (!axis.isEnabled) return
            textPaint.color = axis.textColor
            textPaint.textAlign = align
            for (value in values(axis)) {
                val y = py(value, 1f)
                if (axis.drawsGridLines) {
                    paint.color = axis.gridColor
                    paint.strokeWidth = axis.gridLineWidth * density
                    canvas.drawLine(left, y, right, y, paint)
                }
                if (axis.drawsLabels) canvas.drawText(axis.label(value), labelX, y + textPaint.textSize / 3, textPaint)
            }
            if (axis.drawsAxisLine) {
                paint.color = Color.GRAY
                paint.strokeWidth = density
                canvas.drawLine(lineX, top, lineX, bottom, paint)
            }
        }
        yAxis(axisLeft, left, left - 4 * density, Paint.Align.RIGHT)
        yAxis(axisRight, right, right + 4 * density, Paint.Align.LEFT)

        if (xAxis.isEnabled) {
            val count = xAxis.labelCount.coerceAtLeast(1)
            val step = if (count > 1) maxOf(xAxis.granularity, (maxX - minX) / (count - 1)) else maxX - minX + 1f
            textPaint.color = xAxis.textColor
            textPaint.textAlign = Paint.Align.CENTER
            var value = minX
            while (value <= maxX + step / 1000) {
                val x = px(value)
                if (xAxis.drawsGridLines) {
                    paint.color = xAxis.gridColor
                    paint.strokeWidth = xAxis.gridLineWidth * density
                    canvas.drawLine(x, top, x, bottom, paint)
                }
                if (xAxis.drawsLabels) canvas.drawText(xAxis.label(value), x, bottom + textPaint.textSize * 1.2f, textPaint)
                value += step
            }
            if (xAxis.drawsAxisLine) {
                paint.color = Color.GRAY
                paint.strokeWidth = density
                canvas.drawLine(left, bottom, right, bottom, paint)
            }
        }

        if (legend.isEnabled) {
            val size = textPaint.textSize
            paint.style = Paint.Style.FILL
            paint.color = set.color
            canvas.drawRect(left, top - lineHeight, left + size, top - lineHeight + size, paint)
            textPaint.color = legend.textColor
            textPaint.textAlign = Paint.Align.LEFT
            canvas.drawText(set.label, left + size * 1.5f, top - lineHeight + size, textPaint)
        }

        val visible = entries.take(ceil(entries.size * phaseX).toInt().coerceAtLeast(1))
        val points = visible.map { PointF(px(it.x), py(it.y, phaseY)) }
        path.reset()
        path.moveTo(points[0].x, points[0].y)
        for (i in 1 until points.size) {
            val p1 = points[i - 1]
            val p2 = points[i]
            if (set.mode == LineDataSet.Mode.CUBIC_BEZIER) {
                val p0 = points[maxOf(i - 2, 0)]
                val p3 = points[minOf(i + 1, points.lastIndex)]
                path.cubicTo(
                    p1.x + (p2.x - p0.x) * 0.2f, p1.y + (p2.y - p0.y) * 0.2f,
                    p2.x - (p3.x - p1.x) * 0.2f, p2.y - (p3.y - p1.y) * 0.2f,
                    p2.x, p2.y
                )
            } else {
                path.lineTo(p2.x, p2.y)
            }
        }
        if (set.drawsFilled) {
            val fill = Path(path).apply {
                lineTo(points.last().x, bottom)
                lineTo(points[0].x, bottom)
                close()
            }
            paint.style = Paint.Style.FILL
            paint.color = set.fillColor
            paint.alpha = set.fillAlpha
            canvas.drawPath(fill, paint)
        }
        paint.style = Paint.Style.STROKE
        paint.color = set.color
        paint.strokeWidth = set.lineWidth * density
        canvas.drawPath(path, paint)
        paint.style = Paint.Style.FILL
        if (set.drawsCircles) points.forEach { canvas.drawCircle(it.x, it.y, 4 * density, paint) }
        if (set.drawsValues) {
            textPaint.color = set.color
            textPaint.textAlign = Paint.Align.CENTER
            visible.forEachIndexed { i, entry -> canvas.drawText("%.1f".format(entry.y), points[i].x, points[i].y - 6 * density, textPaint) }
        }
    }
}
