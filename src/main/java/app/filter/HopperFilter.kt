package app.filter

enum class HopperFilter {
    ALL, ENABLED, DISABLED, SEARCH
}
