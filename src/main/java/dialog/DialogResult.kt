package dialog

enum class DialogResult {
    ACTION_TAPPED, CANCEL_TAPPED
}
