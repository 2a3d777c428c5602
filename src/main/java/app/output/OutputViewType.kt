package app.output

enum class OutputViewType(val value: Int) {
    FILTER_VIEW_HOLDER(0),
    REGULAR_VIEW_HOLDER(1)
}
