package app.evvania

interface EvvaNiaCallback {
    fun onBotSelected()
}
