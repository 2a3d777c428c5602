/*
 * Captures the forex rates response type so Gson can deserialize it by type.
 */
package unnamed

import com.google.gson.reflect.TypeToken

class ForexRatesAltResponseType : TypeToken<HopperAPIGetExchangeForexRatesResponse>()
