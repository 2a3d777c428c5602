// Stand-in for MPAndroidChart (XAxis): the horizontal axis of the stand-in LineChart, drawn below the plot.
package com.github.mikephil.charting.components

class XAxis : AxisBase() {
    var position = XAxisPosition.BOTTOM

    enum class XAxisPosition { BOTTOM }
}
