/*
 * Passes this listener's next event to the screen's alternative connect exchange step.
 */
package com.mellavel.screens.tutorial.onboarding.main_screen

import onboarding2.OnboardingListener

class OnboardingConnectExchangeAltListener(private val screen: OnboardingMainScreen) : OnboardingListener {
    override fun onNext() {
        screen.showConnectExchangeStepAlt()
    }
}
