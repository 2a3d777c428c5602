package app.onboarding10

enum class SlideType {
    REGULAR,
    MARKETING,
    SPECIAL_DISCOUNT
}
