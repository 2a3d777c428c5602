package app.celltype

enum class OnboardingViewType(val value: Int) {
    TITLE_CELL(0),
    REGULAR_CELL(1)
}
