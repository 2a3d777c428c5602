package pelmelix.android.sdk.API.User.General.UpdateMobilePushNotification

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIHttpMethod
import unnamed.HopperAPIRequest
import unnamed.HopperCommonMessageResponse

/**
 * HopperAPIUpdatePushNotificationRequest
 *
 * Method -> POST
 *
 * Path -> /user/mobilepushnotifications
 *
 * Description -> Updates the user's mobile push notification settings.
 *
 * @property permissions Map of push notification setting names to their values, sent as "settings"
 */
class HopperAPIUpdatePushNotificationRequest constructor(permissions: Map<String, String>) : HopperAPIRequest<HopperCommonMessageResponse>() {
    /**
     * Init -> link path, auth required, request method
     */
    init {
        this.setHttpMethod(HopperAPIHttpMethod.POST)
        this.setNeedsAuthentication(true)
        this.changeUrlPath("/user/mobilepushnotifications")

        // A fresh LinkedHashMap keeps the caller's iteration order and leaves the body unaffected
        // by later changes to the passed map.
        val parameters = LinkedHashMap<String, String>()

        for ((setting, value) in permissions) parameters[setting] = value
        // An empty map still sends "settings", just with no entries inside it.
        this.addBodyItem("settings", parameters)
    }
}
