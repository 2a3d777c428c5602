package onboardingsummary

enum class CellType(val viewType: Int) {
    TITLE_CELL(0),
    EXCHANGE_CELL(1),
    SELECTED_COINS_CELL(2),
    TEXT_CELL(3),
    TICK_CELL(4),
    BOT_SETTINGS_CELL(5),
    PORTFOLIO_CELL(6)
}
