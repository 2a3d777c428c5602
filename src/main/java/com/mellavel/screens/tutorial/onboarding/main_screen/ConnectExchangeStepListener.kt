/*
 * Passes the connect exchange listener's completion on to the screen's connect exchange step.
 */
package com.mellavel.screens.tutorial.onboarding.main_screen

import app.onboarding.ConnectExchangeListener as StepListener

class ConnectExchangeStepListener(private val screen: OnboardingMainScreen) : StepListener {
    override fun onComplete() {
        screen.showConnectExchangeStep()
    }
}
