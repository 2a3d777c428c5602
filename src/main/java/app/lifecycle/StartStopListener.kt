package app.lifecycle

interface StartStopListener {
    fun onStart()
    fun onStop()
}
