/*
 * Re-enables the create-bot button when StrategyHopperCreatedCallback gets an error, run on the
 * main dispatcher.
 */
package app.onboarding2

public fun strategyErrorEnableButtonCoroutine(fragment: OnboardingSummaryFragment) {
    fragment.createBotButton.isEnabled = true
}
