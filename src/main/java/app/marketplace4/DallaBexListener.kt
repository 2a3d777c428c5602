package app.marketplace4

interface DallaBexListener {
    fun onDallaBexSelected()
}
