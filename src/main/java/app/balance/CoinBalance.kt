/*
 * Holds one coin's balance as text, copied into nullable mutable properties.
 */
package app.balance

class CoinBalance(coin :String, balance :String) {
    var coin :String? = null
    var balance :String? = null

    init {
        this.coin = coin
        this.balance = balance
    }

}
