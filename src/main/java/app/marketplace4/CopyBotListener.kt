package app.marketplace4

interface CopyBotListener {
    fun onCopyBotSelected()
}
