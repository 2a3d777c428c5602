package unnamed

enum class HopperConfigExchange(val rawValue: String)
