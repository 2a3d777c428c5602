package app.media

interface MediaControls {
    fun onPlay()
    fun onSupportSelected()
    fun onPrevious()
    fun onAppSettingsSelected()
    fun onNext()
}
