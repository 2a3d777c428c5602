package pelmelix.android.sdk.API.apiv2.onboarding.intonboarding

import com.google.gson.annotations.SerializedName

data class HopperAPIV2OnboardingInitResponse(
    @SerializedName("hopperId")
    val hopperId: Int?
)
