package app.trademodels

class ChartIndicator(val name: String, var selected: Boolean) {
    fun onSelected() {
        selected = true
    }
}
