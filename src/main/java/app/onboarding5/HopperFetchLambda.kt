package app.onboarding5

import unnamed.PelmelixHopper

internal class HopperFetchLambda(private val hopperId: Int, private val fragment: OnboardingExchangeFragment) {
    /**
     * The result goes to HopperSelectionCallback, which opens the fast-connect screen.
     */
    fun run() {
        PelmelixHopper.getHopper(hopperId, HopperSelectionCallback(fragment))
    }
}
