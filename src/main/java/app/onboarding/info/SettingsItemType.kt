package app.onboarding.info

enum class SettingsItemType(val viewType: Int) {
    REGULAR(0),
    SWITCH(1)
}
