package unnamed

import android.content.Context
import android.content.SharedPreferences
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIHttpMethod

/**
 * Holds the access and refresh tokens and keeps them in the SharedPreferences of the configured
 * context, so a session survives a restart. A token the server answered 401 to is marked expired
 * (see HopperAPIRequest.client) and is refreshed by the next checkAuthentication.
 */
class HopperAPISessionManager private constructor() {
    @get:JvmName("sessionValue")
    var session: HopperAPISession? = null
        private set

    fun getSession(): HopperAPISession? = session

    internal fun restore() {
        val preferences = preferences() ?: return
        session = preferences.getString(key(ACCESS_TOKEN), null)?.let { HopperAPISession(it, preferences.getString(key(REFRESH_TOKEN), null)) }
    }

    internal fun update(session: HopperAPISession?) {
        this.session = session
        preferences()?.edit()?.putString(key(ACCESS_TOKEN), session?.accessToken)?.putString(key(REFRESH_TOKEN), session?.refreshToken)?.apply()
    }

    fun checkAuthentication(onSuccess: () -> Unit, onFail: (HopperAPIError) -> Unit) {
        val current = session
        when {
            current?.accessToken != null && !current.expired -> onSuccess()
            current?.refreshToken != null -> refreshTokens(onSuccess, onFail)
            else -> onFail(HopperAPIError(HopperError.MISSING_ACCESS_TOKEN.code, "Not authenticated").apply { error = HopperError.MISSING_ACCESS_TOKEN })
        }
    }

    fun refreshTokens(onSuccess: () -> Unit, onFail: (HopperAPIError) -> Unit) {
        val refreshToken = session?.refreshToken
        val request = apiRequest(HopperAPIHttpMethod.POST, "/auth/refresh", "refresh_token" to refreshToken, "client_id" to HopperAPIConfigurationManager.shared.config.clientId)
        request.needsAuthentication = false
        request.sendData<HopperAPISession> { tokens, error ->
            if (tokens?.accessToken != null) {
                update(HopperAPISession(tokens.accessToken, tokens.refreshToken ?: refreshToken))
                onSuccess()
            } else {
                onFail(error ?: HopperAPIError(0, "No token received").apply { this.error = HopperError.UNKOWN_ERROR })
            }
        }
    }

    /** The app reads the tokens under its client id, e.g. "<client id>#AccessToken". */
    private fun key(name: String) = HopperAPIConfigurationManager.shared.config.clientId + name

    private fun preferences(): SharedPreferences? =
        HopperAPIConfigurationManager.shared.config.context?.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    companion object {
        private const val PREFERENCES = "pelmelix-android-group"
        private const val ACCESS_TOKEN = "#AccessToken"
        private const val REFRESH_TOKEN = "#RefreshToken"

        @get:JvmName("sharedValue")
        val shared = HopperAPISessionManager()

        @JvmStatic
        fun getShared(): HopperAPISessionManager = shared
    }
}
