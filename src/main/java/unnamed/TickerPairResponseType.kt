/*
 * Holds the ticker pair response type in a TypeToken for Gson parsing.
 */
package unnamed

import com.google.gson.reflect.TypeToken

class TickerPairResponseType : TypeToken<HopperAPIGetExchangeTickerPairResponse>()
