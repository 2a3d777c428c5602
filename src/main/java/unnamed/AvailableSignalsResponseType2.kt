/*
 * A second Gson type token that captures HopperAPIGetAvailableSignalsResponse for deserialization.
 */
package unnamed

import com.google.gson.reflect.TypeToken

class AvailableSignalsResponseType2 : TypeToken<HopperAPIGetAvailableSignalsResponse>() {}
