package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

class PelmelixV2User {
    companion object {
        fun testKeys(
            exchange: String, apiKey: String?, apiSecret: String?, passphrase: String?, extraKey: String?, extraSecret: String?,
            subAccount: String?, callback: (String?, HopperAPIError?) -> Unit
        ) = apiPost(
            "", "apiKey" to apiKey, "apiSecret" to apiSecret, "apiPassphrase" to passphrase, "extraApiKey" to extraKey,
            "extraApiSecret" to extraSecret, "subAccount" to subAccount
        ).apply { changeUrlPath("/exchange/$exchange/testkeys", ignoreDifferentURL = true) }.sendMessage(callback)
    }
}
