package app.bots.setup

interface PlaybackListener {
    fun onStart()
    fun onPause()
    fun onStop()
}
