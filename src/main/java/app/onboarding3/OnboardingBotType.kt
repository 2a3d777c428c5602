package app.onboarding3

/**
 * Display text and image for one bot type, with three item lines.
 */
data class OnboardingBotType(
    val botImage: Int,
    val botType: String,
    val botDifficulty: String,
    val firstItemText: String,
    val secondItemText: String,
    val thirdItemText: String,
    val infoText: String
)
