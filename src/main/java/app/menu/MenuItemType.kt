package app.menu

enum class MenuItemType(val code: Int) {
    TEXTFIELD(0),
    SWITCH(1)
}
