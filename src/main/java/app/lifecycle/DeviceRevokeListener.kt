package app.lifecycle

interface DeviceRevokeListener {
    fun onStart()
    fun onStop()
}
