package app.onboarding

enum class CellType(private val type: Int) {
    TITLE(0),
    EXPLORER_CELL(1),
    MAIN_CELL(2);

    fun code() = type
}
