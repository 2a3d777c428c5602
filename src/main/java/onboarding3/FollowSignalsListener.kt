package onboarding3

interface FollowSignalsListener {
    fun onContinue()
}
