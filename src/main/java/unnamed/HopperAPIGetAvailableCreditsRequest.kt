/*
 * Builds an authenticated GET request on the fixed path "/user/credits", adding no query items to
 * it.
 */
package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIHttpMethod

class HopperAPIGetAvailableCreditsRequest : HopperAPIRequest<HopperAPIGetAvailableCreditsResponse>
{
	constructor(data:String) : super()
	{
		this.httpMethod = HopperAPIHttpMethod.GET

		this.needsAuthentication = true

		this.changeUrlPath("/user/credits")
	}
}
