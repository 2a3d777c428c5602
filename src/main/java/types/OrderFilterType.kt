package types

enum class OrderFilterType {
    PROFIT, DATE, ALPHABETICAL, SEARCH, RESULT, ACTUAL
}
