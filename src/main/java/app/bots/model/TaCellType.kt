package app.bots.model

enum class TaCellType(val code: Int) {
    TITLECELL(0),
    SUBJECTCELL(1),
    VALUECELL(2),
    SETTINGSCELL(3)
}
