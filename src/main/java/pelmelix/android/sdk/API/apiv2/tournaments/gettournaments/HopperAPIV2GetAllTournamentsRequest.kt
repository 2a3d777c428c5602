package pelmelix.android.sdk.API.apiv2.tournaments.gettournaments

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIHttpMethod
import unnamed.HopperAPIRequest

class HopperAPIV2GetAllTournamentsRequest : HopperAPIRequest<List<V2Tournament>>() {
    init {
        setHttpMethod(HopperAPIHttpMethod.GET)
        setNeedsAuthentication(true)
        changeUrlPath("/tournaments/list", ignoreDifferentURL = true)
    }
}
