package app.appcheck

interface ResponseListener {
    fun onSuccess(token: String)
    fun onFailure(errorMessage: String)
}
