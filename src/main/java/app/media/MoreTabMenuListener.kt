package app.media

interface MoreTabMenuListener {
    fun onUserProfileSelected()
    fun onSupportSelected()
    fun onLegalSelected()
    fun onAppSettingsSelected()
    fun onDeleteAccountSelected()
}
