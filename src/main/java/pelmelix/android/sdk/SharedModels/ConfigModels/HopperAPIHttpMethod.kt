package pelmelix.android.sdk.SharedModels.ConfigModels

enum class HopperAPIHttpMethod {
    GET,
    POST
}
