package app.lifecycle

interface ResultCallback {
    fun onResult(code: String)
    fun onCancel()
}
