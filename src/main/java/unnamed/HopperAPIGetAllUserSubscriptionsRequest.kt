/*
 * Builds an authenticated GET request on the fixed path "/subscription", adding no query items to
 * it.
 */
package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIHttpMethod

class HopperAPIGetAllUserSubscriptionsRequest : HopperAPIRequest<HopperAPIGetAllUserSubscriptionsResponse>
{
	constructor(data:String) : super()
	{
		this.httpMethod = HopperAPIHttpMethod.GET

		this.needsAuthentication = true

		this.changeUrlPath("/subscription")
	}
}
