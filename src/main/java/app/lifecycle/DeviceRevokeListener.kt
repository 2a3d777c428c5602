package app.lifecycle

interface DeviceRevokeListener {
    fun onCancel()
    fun onRevoke()
}
