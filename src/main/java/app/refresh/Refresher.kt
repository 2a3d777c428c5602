package app.refresh

interface Refresher {
    fun refresh()
}
