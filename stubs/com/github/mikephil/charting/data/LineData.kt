// Stand-in for MPAndroidChart (LineData): the data set a LineChart shows.
package com.github.mikephil.charting.data

class LineData(val dataSet: LineDataSet)
