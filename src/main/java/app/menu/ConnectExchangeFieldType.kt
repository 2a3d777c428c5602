package app.menu

enum class ConnectExchangeFieldType(val code: Int) {
    TEXTFIELD(0),
    SWITCH(1)
}
