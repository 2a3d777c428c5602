package app.onboarding

interface ConnectExchangeListener {
    fun onComplete()
}
