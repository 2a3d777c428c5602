package app.trademodels

class CandleSize(val name: String, private val seconds: String) {
    fun period() = seconds
}
