package unnamed

class HopperAPIConfigurationManager private constructor() {
    @get:JvmName("configValue")
    var config: HopperAPIConfiguration = HopperAPIConfiguration()
        internal set

    fun getConfig(): HopperAPIConfiguration = config

    companion object {
        @get:JvmName("sharedValue")
        val shared = HopperAPIConfigurationManager()

        @JvmStatic
        fun getShared(): HopperAPIConfigurationManager = shared
    }
}
