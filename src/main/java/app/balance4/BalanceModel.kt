/*
 * Holds four mutable nullable label strings, each also exposed through a read-only getter that
 * returns the same value.
 */
package app.balance4

data class BalanceModel(
    var title: String?,
    var spinnerTitle: String?,
    var buttonTitle: String?,
    var params: String?
) {
    val titleLabel get() = title
    val hintLabel get() = spinnerTitle
    val buttonLabel get() = buttonTitle
    val typeLabel get() = params
}
