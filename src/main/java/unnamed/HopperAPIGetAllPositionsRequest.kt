/*
 * Builds an authenticated GET request whose path embeds the hopper id, so id "h1" gives
 * "/hopper/h1/position".
 */
package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIHttpMethod

class HopperAPIGetAllPositionsRequest : HopperAPIRequest<HopperAPIGetAllPositionsResponse>
{
	constructor(hopperId:String) : super()
	{
		this.httpMethod = HopperAPIHttpMethod.GET

		this.needsAuthentication = true

		this.changeUrlPath("/hopper/" + hopperId + "/position")
	}
}
