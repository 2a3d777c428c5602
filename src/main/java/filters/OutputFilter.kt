package filters

enum class OutputFilter {
    ALL, INFO, ERROR
}
