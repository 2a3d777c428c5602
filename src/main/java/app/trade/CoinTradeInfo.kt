/*
 * Groups a coin name with its percent and trade count as text, with the constructor values filling
 * nullable mutable properties.
 */
package app.trade

class CoinTradeInfo(coinName: String, percent: String, numberOfTrade: String) {
    var coinName :String? = null
    var percent :String? = null
    var numberOfTrade :String? = null

    init {
        this.coinName = coinName
        this.percent = percent
        this.numberOfTrade = numberOfTrade
    }
}
