package app.notifications

enum class NotificationViewType(val value: Int) {
    INFO_VIEW_HOLDER(0),
    SWITCH_VIEW_HOLDER(1),
    NO_DESCRIPTION(2)
}
