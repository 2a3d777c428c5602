package viewtype

enum class ReviewViewType(val value: Int) {
    REVIEW_VIEW_HOLDER(1),
    REPLY_VIEW_HOLDER(2);

    val viewType get() = value
}
