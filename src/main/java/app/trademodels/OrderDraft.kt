/*
 * Mutable order draft that starts as a buy limit order with every amount at zero and all optional
 * parts (fee, take profit, stop loss, trailing) switched off.
 */
package app.trademodels

class OrderDraft {
    var orderType = "limit"
    var side: String = "buy"
    var price: Double = 0.0
    var amount: Double = 0.0
    var trailing: Double = 0.0
    var total: Double = 0.0
    var fee: Double = 0.0
    var volume: Double = 0.0
    var limitPrice: Double = 0.0
    var takeProfit: Double = 0.0
    var stopLoss: Double = 0.0
    var feeEnabled: Boolean = false
    var takeProfitEnabled: Boolean = false
    var priceEnabled: Boolean = false
    var stopLossEnabled: Boolean = false
    var trailingEnabled: Boolean = false
    var trailingPercent: Double = 0.0
}
