/*
 * Holds one onboarding bot type's image resource ID and six display strings.
 */
package app.onboarding3

data class OnboardingBotType(
    val botImageResource: Int,
    val botTypeLabel: String,
    val botDifficultyLabel: String,
    val firstItemLabel: String,
    val secondItemLabel: String,
    val thirdItemLabel: String,
    val infoTextLabel: String
)
