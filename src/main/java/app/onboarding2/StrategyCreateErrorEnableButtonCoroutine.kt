/*
 * Re-enables the create-bot button when StrategySkipHopperCreatedCallback gets an error, run on
 * the main dispatcher.
 */
package app.onboarding2

public fun strategyCreateErrorEnableButtonCoroutine(fragment: OnboardingSummaryFragment) {
    fragment.createBotButton.isEnabled = true
}
