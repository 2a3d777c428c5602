package app.hopper.filter

enum class ViewType(val value: Int) {
    FILTER_VIEW_HOLDER(0),
    REGULAR_VIEW_HOLDER(1)
}
