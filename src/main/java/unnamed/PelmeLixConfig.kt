package unnamed

import android.content.Context
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIEnvironment

class PelmeLixConfig {
    companion object {
        /**
         * Chooses the environment (and so the base URLs) and restores the session saved by an
         * earlier start.
         */
        fun configure(context: Context, clientId: String, environment: HopperAPIEnvironment, httpHeaderKey: String, httpHeaderValue: String) {
            HopperAPIConfigurationManager.shared.config = HopperAPIConfiguration(context, clientId, environment, httpHeaderKey, httpHeaderValue)
            HopperAPISessionManager.shared.restore()
        }
    }
}
