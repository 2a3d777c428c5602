package pelmelix.android.sdk.API.apiv2.onboarding.editonboardinghopper

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIHttpMethod
import unnamed.HopperAPIRequest
import unnamed.HopperCommonMessageResponse

class HopperAPIV2OnboardingEditRequest(hopperId: Int, exchangeId: Int, apiDetails: Map<String, Any?>, isPaper: Boolean, quoteCurrency: String) :
    HopperAPIRequest<HopperCommonMessageResponse>() {
    init {
        setHttpMethod(HopperAPIHttpMethod.POST)
        setNeedsAuthentication(true)
        changeUrlPath("/onboarding/$hopperId/edit", ignoreDifferentURL = true)
        addBodyItem("exchangeId", exchangeId)
        addBodyItem("apiDetails", apiDetails)
        addBodyItem("paperMode", isPaper)
        addBodyItem("quoteCurrency", quoteCurrency)
    }
}
