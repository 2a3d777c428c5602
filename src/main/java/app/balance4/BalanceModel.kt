package app.balance4

/**
 * Every field is nullable and mutable, so readers must handle null.
 */
data class BalanceModel(
    var titleText: String?,
    var hintText: String?,
    var buttonText: String?,
    var type: String?
)
