package dialog

enum class DialogType {
    ERROR, SUCCESS, INFO, WARNING, CHOICE, ONLY_MESSAGE
}
