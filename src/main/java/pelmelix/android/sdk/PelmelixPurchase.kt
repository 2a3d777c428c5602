package pelmelix.android.sdk

import pelmelix.android.sdk.API.Purchase.General.HopperAPIPurchaseResponse
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import unnamed.apiPost
import unnamed.sendPlain

class PelmelixPurchase {
    companion object {
        fun purchaseIAP(
            subscription_id: String?, subscription_coupon: String?, subscription_hopper: String, subscription_transaction: String?,
            subscription_recurring: Boolean = true, callback: (HopperAPIPurchaseResponse?, HopperAPIError?) -> Unit
        ) = apiPost(
            "/purchase", "subscription_id" to subscription_id, "subscription_coupon" to subscription_coupon,
            "subscription_hopper" to subscription_hopper, "subscription_transaction" to subscription_transaction,
            "subscription_recurring" to subscription_recurring
        ).sendPlain(callback)
    }
}
