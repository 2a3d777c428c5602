package unnamed

enum class GarreRoExchange(val rawValue: String)
