// Stand-in for MPAndroidChart (AxisBase, YAxis): how an axis of the stand-in LineChart draws its grid lines, axis line and labels.
package com.github.mikephil.charting.components

import android.graphics.Color
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter

open class AxisBase : ComponentBase() {
    internal var drawsGridLines = true
    internal var drawsAxisLine = true
    internal var drawsLabels = true
    var granularity = 0f
    var labelCount = 6
    var gridColor = Color.GRAY
    var gridLineWidth = 1f
    var valueFormatter: IndexAxisValueFormatter? = null

    fun setDrawGridLines(enabled: Boolean) {
        drawsGridLines = enabled
    }

    fun setDrawAxisLine(enabled: Boolean) {
        drawsAxisLine = enabled
    }

    fun setDrawLabels(enabled: Boolean) {
        drawsLabels = enabled
    }

    internal fun label(value: Float): String = valueFormatter?.getFormattedValue(value) ?: "%.1f".format(value)
}

class YAxis : AxisBase()
