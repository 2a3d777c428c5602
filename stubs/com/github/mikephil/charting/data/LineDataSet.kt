// Stand-in for MPAndroidChart (LineDataSet): the points of one line and how the stand-in LineChart draws them.
package com.github.mikephil.charting.data

import android.graphics.Color

class LineDataSet(val entries: List<Entry>, val label: String) {
    internal var drawsCircles = true
    internal var drawsFilled = false
    internal var drawsValues = true
    var color = Color.DKGRAY
    var lineWidth = 1f
    var mode = Mode.LINEAR
    var fillColor = Color.DKGRAY
    var fillAlpha = 85

    fun setDrawCircles(enabled: Boolean) {
        drawsCircles = enabled
    }

    fun setDrawFilled(filled: Boolean) {
        drawsFilled = filled
    }

    fun setDrawValues(enabled: Boolean) {
        drawsValues = enabled
    }

    enum class Mode { LINEAR, CUBIC_BEZIER }
}
