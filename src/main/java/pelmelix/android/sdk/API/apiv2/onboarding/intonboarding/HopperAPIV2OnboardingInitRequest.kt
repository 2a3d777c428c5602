package pelmelix.android.sdk.API.apiv2.onboarding.intonboarding

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIHttpMethod
import unnamed.HopperAPIRequest

class HopperAPIV2OnboardingInitRequest(exchangeId: Int, apiDetails: Map<String, Any?>, isPaper: Boolean, quoteCurrency: String) :
    HopperAPIRequest<HopperAPIV2OnboardingInitResponse>() {
    init {
        setHttpMethod(HopperAPIHttpMethod.POST)
        setNeedsAuthentication(true)
        changeUrlPath("/onboarding/init", ignoreDifferentURL = true)
        addBodyItem("exchangeId", exchangeId)
        addBodyItem("apiDetails", apiDetails)
        addBodyItem("paperMode", isPaper)
        addBodyItem("quoteCurrency", quoteCurrency)
    }
}
