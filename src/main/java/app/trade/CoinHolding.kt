/*
 * Pairs a coin name with its held amount, both kept as nullable text.
 */
package app.trade

class CoinHolding(coinName: String, coinAmount: String) {
    var coinName :String? = null
    var coinAmount :String? = null

    init {
        this.coinName = coinName
        this.coinAmount = coinAmount
    }
}
