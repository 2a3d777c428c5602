/*
 * Builds an authenticated GET request whose path embeds the exchange string, so "x" gives
 * "/exchange/x/ticker".
 */
package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIHttpMethod

class HopperAPIGetAllTickerOfExchangeRequest : HopperAPIRequest<HopperAPIGetAllTickerOfExchangeResponse>
{
	constructor(exchange:String) : super()
	{
		this.httpMethod = HopperAPIHttpMethod.GET

		this.needsAuthentication = true

		this.changeUrlPath("/exchange/" + exchange + "/ticker")
	}
}
