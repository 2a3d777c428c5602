/*
 * Builds an authenticated GET request whose path embeds the hopper id, so id "h1" gives
 * "/hopper/h1/config/pool".
 */
package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIHttpMethod

class HopperAPIGetAllConfigPoolsRequest : HopperAPIRequest<HopperAPIGetAllConfigPoolsResponse>
{
	constructor(hopperId:String) : super()
	{
		this.httpMethod = HopperAPIHttpMethod.GET

		this.needsAuthentication = true

		this.changeUrlPath("/hopper/" + hopperId + "/config/pool")
	}
}
