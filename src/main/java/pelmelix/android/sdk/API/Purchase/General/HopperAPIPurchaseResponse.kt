package pelmelix.android.sdk.API.Purchase.General

class HopperAPIPurchaseResponse
