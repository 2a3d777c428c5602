/*
 * Gson type token that captures HopperAPIGetAvailableSignalsResponse for generic deserialization.
 */
package unnamed

import com.google.gson.reflect.TypeToken

class AvailableSignalsResponseType : TypeToken<HopperAPIGetAvailableSignalsResponse>() {}
