/*
 * Builds an authenticated GET request for "/hopper", adding name, exchange and enabled as query
 * items only when each argument is non-null.
 */
package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIHttpMethod

class HopperAPIGetAllHoppersRequest : HopperAPIRequest<HopperAPIGetAllHoppersResponse>
{
    constructor(name:String?, exchange:HopperConfigExchange?, enabled:Int?) : super()
    {
        this.httpMethod = HopperAPIHttpMethod.GET

        this.needsAuthentication = true

        this.changeUrlPath("/hopper")

		if(name != null)
        {
            this.addQueryItem("name", name)
        }

		if(exchange != null)
		{
			this.addQueryItem("exchange", exchange.rawValue)
		}

		// The integer is sent as text, so enabled = 1 becomes the query value "1".
		if(enabled != null)
		{
			this.addQueryItem("enabled", enabled.toString())
		}
    }
}
