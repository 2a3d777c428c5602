package app.onboarding5

interface OnboardingListener {
    fun onProceed()
    fun onComplete()
}
