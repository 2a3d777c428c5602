package onboarding2

interface OnboardingListener {
    fun onNext()
}
