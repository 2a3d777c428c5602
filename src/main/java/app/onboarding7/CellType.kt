package app.onboarding7

enum class CellType(val value: Int) {
    TITLE_CELL(0),
    SIGNAL_CELL(1),
    BUTTON_CELL(2)
}
