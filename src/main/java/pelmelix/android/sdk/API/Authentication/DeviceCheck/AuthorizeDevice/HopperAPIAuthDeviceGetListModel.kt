package pelmelix.android.sdk.API.Authentication.DeviceCheck.AuthorizeDevice

data class HopperAPIAuthDeviceGetListModel(
    val deviceId: String? = null,
    val name: String? = null,
    val platform: String? = null,
    val location: String? = null,
    val createdAt: Double? = null,
    val expiration: Double? = null,
    val revokedAt: Int? = null
)
