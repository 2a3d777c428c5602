// Stand-in for the Lokalise SDK's R class: the code reads the bottom sheet container id through it, which is the Material library's id.
package com.lokalise.sdk

object R {
    object id {
        val design_bottom_sheet = com.google.android.material.R.id.design_bottom_sheet
    }
}
