package app.onboarding.viewtype

enum class BotViewType(val viewType: Int) {
    REGULAR_VIEW_HOLDER(0),
    DISABLED_VIEW_HOLDER(1)
}
