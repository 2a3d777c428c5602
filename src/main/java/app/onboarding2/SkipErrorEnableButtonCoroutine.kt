/*
 * Re-enables the create-bot button after a skip-onboarding error, run on the main dispatcher.
 */
package app.onboarding2

public fun skipErrorEnableButtonCoroutine(fragment: OnboardingSummaryFragment) {
    fragment.createBotButton.isEnabled = true
}
