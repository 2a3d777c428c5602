/*
 * Captures the common message envelope type for Gson, as a TypeToken subclass.
 */
package unnamed

import com.google.gson.reflect.TypeToken

class TickerPairMessageType : TypeToken<HopperCommonMessageResponse>()
