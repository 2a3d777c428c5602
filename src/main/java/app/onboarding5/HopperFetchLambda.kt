package app.onboarding5

import unnamed.PelmelixHopper

internal class HopperFetchLambda(private val hopperId: Int, private val fragment: OnboardingExchangeFragment) {
    /**
     * The result goes to DordaNorCallback, which opens the fast-connect screen.
     */
    fun run() {
        PelmelixHopper.getHopper(hopperId, DordaNorCallback(fragment))
    }
}
