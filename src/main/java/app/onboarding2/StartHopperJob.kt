package app.onboarding2

import unnamed.PelmelixHopper

class StartHopperJob (private val hopperId : Int, private val fragment: OnboardingSummaryFragment) {

    fun run() {
        // The hopper result reaches the fragment through HopperSelectionCallback; run returns
        // nothing.
        PelmelixHopper.getHopper(hopperId, HopperSelectionCallback(fragment))
    }
}
