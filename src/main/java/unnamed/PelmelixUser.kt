package unnamed

import pelmelix.android.sdk.API.User.General.UpdateMobilePushNotification.HopperAPIUpdatePushNotificationRequest
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIHttpMethod

class PelmelixUser {
    companion object {
        fun getUserProfile(completionHandler: (UserProfile?, HopperAPIError?) -> Unit) =
            apiGet("/user").sendData(completionHandler)

        fun updateUserProfile(
            name: String?, addressOne: String?, addressTwo: String?, city: String?, region: String?, country: String?,
            countryNationality: String?, postalCode: String?, phone: String?, website: String?, callback: (String?, HopperAPIError?) -> Unit
        ) = apiPost(
            "/user", "name" to name, "address_one" to addressOne, "address_two" to addressTwo, "city" to city, "region" to region,
            "country" to country, "country_nationality" to countryNationality, "postal_code" to postalCode, "phone" to phone, "website" to website
        ).sendMessage(callback)

        fun changeEmail(email: String, callback: (String?, HopperAPIError?) -> Unit) {
            val request = apiPost("/user/email", "email" to email)
            val onFail = ChangeEmailOnError(callback)
            val onSuccess: (Any?) -> Unit = { ChangeEmailOnSuccess(callback)(it as HopperCommonMessageResponse) }
            request.start(ChangeEmailRequest(request, ChangeEmailErrorHandler(request, onSuccess, onFail), onSuccess), onFail)
        }

        fun changePassword(newPassword: String, callback: (String?, HopperAPIError?) -> Unit) {
            val request = HopperAPIRequest<HopperCommonMessageResponse>().apply {
                httpMethod = HopperAPIHttpMethod.POST
                changeUrlPath("/user/password")
                addBodyItem("password", newPassword)
            }
            val onFail = ChangePasswordFailureCallback(callback)
            val onSuccess = ChangePasswordSuccessCallback(callback)
            request.start(ChangePasswordRequestTask(request, ChangePasswordErrorHandler(request, onSuccess, onFail), onSuccess), onFail)
        }

        fun forgetPassword(email: String, userAgent: String?, appCheckToken: String, callback: (String?, HopperAPIError?) -> Unit) =
            apiPost("/user/forgetpassword", "email" to email, "user_agent" to userAgent, "app_check_token" to appCheckToken)
                .apply { needsAuthentication = false }
                .sendMessage(callback, ForgetPasswordMessageType().type)

        fun registerUser(
            username: String, email: String, name: String, newsletter: Boolean, password: String, userAgent: String?, appCheckToken: String,
            callback: (HopperRegisterResult?, HopperAPIError?) -> Unit
        ) = apiPost(
            "/user/register", "username" to username, "email" to email, "name" to name, "newsletter" to newsletter, "password" to password,
            "user_agent" to userAgent, "app_check_token" to appCheckToken
        ).apply { needsAuthentication = false }.sendPlain(callback)

        fun deleteUser(onReady: (Any?, HopperAPIError?) -> Unit) =
            apiPost("/user/delete").sendMessage(onReady)

        fun getMobilePushNotificationPrefs(callback: (Map<String, String>?, HopperAPIError?) -> Unit) =
            apiGet("/user/mobilepushnotifications").sendData(callback)

        fun updateMobilePushNotificationPrefs(prefs: Map<String, String>, callback: (String?, HopperAPIError?) -> Unit) {
            val request = HopperAPIUpdatePushNotificationRequest(prefs)
            val onFail = EnableMobilePushFailureCallback(callback)
            val onSuccess = EnableMobilePushSuccessCallback(callback)
            request.start(EnableMobilePushRequest(request, EnableMobilePushErrorHandler(request, onSuccess, onFail), onSuccess), onFail)
        }

        fun getOneSubscriptionPlan(planId: Int, callback: (SubscriptionPlan?, HopperAPIError?) -> Unit) =
            apiGet("/subscription/plans/$planId").sendData(callback)

        fun getCountryAllowExchange(callback: (CountryAllowExchange?, HopperAPIError?) -> Unit) =
            apiGet("/platform/countryallowexchange").sendData(callback)
    }
}
