/*
 * Type token SyncPositionRetryAction uses to reparse a response without error fields.
 */
package unnamed

import com.google.gson.reflect.TypeToken

class SyncPositionRetrySuccessType : TypeToken<HopperCommonMessageResponse>()
