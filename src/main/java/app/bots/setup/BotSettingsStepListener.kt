package app.bots.setup

interface BotSettingsStepListener {
    fun onBotSettingsDone()
    fun onSignalsDone()
    fun onCopyBotChosen()
}
