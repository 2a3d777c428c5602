package app.trademodels

class CandleStyle(val name: String, var selected: Boolean) {
    fun onSelected() {
        selected = true
    }
}
