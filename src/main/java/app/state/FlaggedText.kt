package app.state

class FlaggedText(@JvmField var enabled: Boolean, @JvmField val text: String) {
    var isEnabled: Boolean
        get() = enabled
        set(value) { enabled = value }
}
