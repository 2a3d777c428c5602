/*
 * Type token SyncPositionRetryAction uses after the first parse yields null.
 */
package unnamed

import com.google.gson.reflect.TypeToken

class SyncPositionRetryFallbackType : TypeToken<HopperCommonMessageResponse>()
