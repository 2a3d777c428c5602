package listeners

interface BotTypeListener {
    fun onBotTypeSelected()
}
