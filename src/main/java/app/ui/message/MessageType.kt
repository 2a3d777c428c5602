package app.ui.message

enum class MessageType {
    SUCCESS, ERROR, INFO
}
