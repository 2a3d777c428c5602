package app.garrero

class CandleStyle(val name: String, var selected: Boolean) {
    fun onSelected() {
        selected = true
    }
}
