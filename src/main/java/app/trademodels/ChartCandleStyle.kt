package app.trademodels

class ChartCandleStyle(val name: String, private val id: String) {
    fun styleId() = id
}
