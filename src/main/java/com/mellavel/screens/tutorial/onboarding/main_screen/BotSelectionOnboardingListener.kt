/*
 * Passes the onboarding proceed event to the screen's bot selection step; completion does nothing.
 */
package com.mellavel.screens.tutorial.onboarding.main_screen

import app.onboarding5.OnboardingListener

class BotSelectionOnboardingListener(private val screen: OnboardingMainScreen) : OnboardingListener {
    override fun onComplete() {}
    override fun onProceed() {
        screen.showBotSelectionStep()
    }
}
