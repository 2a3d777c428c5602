/*
 * A trigger whose execution asks the onboarding screen to fetch the hopper product.
 */
package com.mellavel.screens.tutorial.onboarding.main_screen

import app.callbacks.Trigger

class OnboardingFetchTrigger(private val screen: OnboardingMainScreen) : Trigger {
    override fun execute() {
        screen.fetchHopperProduct()
    }
}
