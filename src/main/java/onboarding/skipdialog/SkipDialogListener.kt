package onboarding.skipdialog

interface SkipDialogListener {
    fun onSkip()
    fun onDismiss()
}
