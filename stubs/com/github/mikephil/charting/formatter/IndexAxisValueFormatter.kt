// Stand-in for MPAndroidChart (IndexAxisValueFormatter): labels an axis value with the label at that index.
package com.github.mikephil.charting.formatter

import kotlin.math.roundToInt

class IndexAxisValueFormatter(labels: Collection<String>) {
    private val labels = labels.toList()

    fun getFormattedValue(value: Float): String = labels.getOrNull(value.roundToInt()) ?: ""
}
