package app.settings

enum class SettingViewType(val id: Int) {
    RADIO_SELECTION_VIEW_HOLDER(0),
    TEXT_INPUT_VIEW_HOLDER(1)
}
