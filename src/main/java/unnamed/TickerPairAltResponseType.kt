/*
 * Captures the ticker pair response type for Gson via TypeToken subclassing.
 */
package unnamed

import com.google.gson.reflect.TypeToken

class TickerPairAltResponseType : TypeToken<HopperAPIGetExchangeTickerPairResponse>()
