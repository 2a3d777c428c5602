/*
 * Gson TypeToken subclass that fixes HopperCommonMessageResponse as the target type for
 * deserialization.
 */
package unnamed

import com.google.gson.reflect.TypeToken

class SyncPositionExtraType2 : TypeToken<HopperCommonMessageResponse>()
