/*
 * Holds the HopperAPIGetExchangeForexRatesResponse type in a TypeToken for Gson's type-based
 * fromJson.
 */
package unnamed

import com.google.gson.reflect.TypeToken

class ForexRatesResponseType : TypeToken<HopperAPIGetExchangeForexRatesResponse>()
