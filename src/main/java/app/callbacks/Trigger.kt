package app.callbacks

interface Trigger {
    fun execute()
}
