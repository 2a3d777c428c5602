package app.trademodels

class CandleStyle2(val name: String, private val id: String) {
    fun styleId() = id
}
