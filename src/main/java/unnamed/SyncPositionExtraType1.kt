/*
 * Gson TypeToken subclass that captures HopperCommonMessageResponse for generic-safe JSON parsing.
 */
package unnamed

import com.google.gson.reflect.TypeToken

class SyncPositionExtraType1 : TypeToken<HopperCommonMessageResponse>()
