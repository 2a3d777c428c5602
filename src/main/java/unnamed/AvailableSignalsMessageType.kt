/*
 * Gson type token that captures HopperCommonMessageResponse for generic deserialization.
 */
package unnamed

import com.google.gson.reflect.TypeToken

class AvailableSignalsMessageType : TypeToken<HopperCommonMessageResponse>() {}
