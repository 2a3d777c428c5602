package pelmelix.android.sdk.API.apiv2.onboarding.createonboardinghopper

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIHttpMethod
import unnamed.HopperAPIRequest
import unnamed.HopperCommonMessageResponse

class HopperAPIV2OnboardingCreateRequest(
    hopperId: Int,
    initialSetupWizard: Boolean,
    paramsInitialSync: Boolean,
    paramsSkipped: Boolean,
    isSignal: Boolean,
    papermode: Boolean,
    quoteCurrency: String,
    signal: String?,
    strategy: String?,
    portfolioId: Int?,
    type: Int?
) : HopperAPIRequest<HopperCommonMessageResponse>() {
    init {
        setHttpMethod(HopperAPIHttpMethod.POST)
        setNeedsAuthentication(true)
        changeUrlPath("/onboarding/create", ignoreDifferentURL = true)
        addBodyItem("hopperId", hopperId)
        addBodyItem("initialSetupWizard", initialSetupWizard)
        addBodyItem("paramsInitialSync", paramsInitialSync)
        addBodyItem("paramsSkipped", paramsSkipped)
        addBodyItem("isSignal", isSignal)
        addBodyItem("paperMode", papermode)
        addBodyItem("quoteCurrency", quoteCurrency)
        addBodyItem("signal", signal)
        addBodyItem("strategy", strategy)
        addBodyItem("portfolioId", portfolioId)
        addBodyItem("type", type)
    }
}
