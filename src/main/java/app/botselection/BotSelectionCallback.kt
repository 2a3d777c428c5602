package app.botselection

interface BotSelectionCallback {
    fun onBotSelected()
}
