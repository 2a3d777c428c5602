// Stand-in for MPAndroidChart (ComponentBase): the enabled flag and text colour shared by the chart's parts.
package com.github.mikephil.charting.components

import android.graphics.Color

open class ComponentBase {
    var isEnabled = true
    var textColor = Color.BLACK
}
