package app.viewtypes

enum class ViewType {
    HEADER,
    MAIN;

    fun code() = ordinal
}
