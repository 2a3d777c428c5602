/*
 * Mutable rate holder; rateCount arrives non-null but may later be set to null.
 */
package app.data

class MarketRate(
    var symbol: String?,
    var label: String?,
    rateCount: String,
    var unit: String?,
) {
    var rateCount: String? = rateCount
}
