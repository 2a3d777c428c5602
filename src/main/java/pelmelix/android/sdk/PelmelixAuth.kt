package pelmelix.android.sdk

import pelmelix.android.sdk.API.Authentication.DeviceCheck.AuthorizeDevice.HopperAPIAuthDeviceGetListModel
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import unnamed.HopperAPIConfigurationManager
import unnamed.HopperAPISession
import unnamed.HopperAPISessionManager
import unnamed.apiGet
import unnamed.apiPost
import unnamed.sendData
import unnamed.sendMessage

class PelmelixAuth {
    companion object {
        /** On success the tokens are kept (and saved) as the session; the callback gets the access token. */
        fun login(username: String, password: String, code: String, userAgent: String, appCheckToken: String, deviceName: String, callback: (String?, HopperAPIError?) -> Unit) =
            signIn("/auth/login", callback, "username" to username, "password" to password, "code" to code, "user_agent" to userAgent, "app_check_token" to appCheckToken, "device_name" to deviceName)

        fun socialLogin(provider: String, token: String, code: String, secretKey: String?, appCheckToken: String, deviceTitle: String, callback: (String?, HopperAPIError?) -> Unit) =
            signIn("/auth/social", callback, "provider" to provider, "token" to token, "code" to code, "secret_key" to secretKey, "app_check_token" to appCheckToken, "device_name" to deviceTitle)

        fun logout() = HopperAPISessionManager.shared.update(null)

        fun isAuthenticated(): Boolean = HopperAPISessionManager.shared.session?.accessToken != null

        fun authDeviceCheck(callback: (Any?, HopperAPIError?) -> Unit) =
            apiGet("/auth/device/check").sendMessage(callback)

        fun authDeviceWithCode(code: String, callback: (Any?, HopperAPIError?) -> Unit) =
            apiPost("/auth/device/authorize", "code" to code).sendMessage(callback)

        fun authDeviceResendEmail(callback: (Any?, HopperAPIError?) -> Unit) =
            apiPost("/auth/device/resend").sendMessage(callback)

        fun authDeviceList(callback: (List<HopperAPIAuthDeviceGetListModel>?, HopperAPIError?) -> Unit) =
            apiGet("/auth/device").sendData(callback)

        fun authDeviceRevoke(deviceId: String, code: String, callback: (Any?, HopperAPIError?) -> Unit) =
            apiPost("/auth/device/$deviceId/revoke", "code" to code).sendMessage(callback)

        private fun signIn(path: String, callback: (String?, HopperAPIError?) -> Unit, vararg body: Pair<String, Any?>) =
            apiPost(path, *body, "client_id" to HopperAPIConfigurationManager.shared.config.clientId)
                .apply { needsAuthentication = false }
                .sendData<HopperAPISession> { session, error ->
                    if (session?.accessToken != null) HopperAPISessionManager.shared.update(session)
                    callback(session?.accessToken, error)
                }
    }
}
