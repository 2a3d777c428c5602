package app.copybots

enum class BotViewType(private val type: Int) {
    TITLE(0),
    TRIAL(1),
    MAIN(2);

    fun value() = type
}
