package unnamed

import android.content.Context
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIEnvironment

class HopperAPIConfiguration(
    val context: Context? = null,
    val clientId: String = "",
    val environment: HopperAPIEnvironment = HopperAPIEnvironment.Production,
    val httpHeaderKey: String = "",
    val httpHeaderValue: String = ""
) {
    @get:JvmName("debugModeEnabledValue")
    var debugModeEnabled: Boolean = false

    fun getDebugModeEnabled(): Boolean = debugModeEnabled
}
