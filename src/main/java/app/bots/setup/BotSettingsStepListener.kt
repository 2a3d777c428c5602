package app.bots.setup

interface BotSettingsStepListener {
    fun onStart()
    fun onPause()
    fun onStop()
}
