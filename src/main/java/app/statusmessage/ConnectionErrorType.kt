package app.statusmessage

enum class ConnectionErrorType {
    NO_INTERNET
}
