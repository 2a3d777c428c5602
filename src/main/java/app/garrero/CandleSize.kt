package app.garrero

class CandleSize(val name: String, private val seconds: String) {
    fun period() = seconds
}
