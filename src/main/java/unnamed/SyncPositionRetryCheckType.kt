/*
 * Named type token SyncPositionRetryAction uses for its first parse attempt.
 */
package unnamed

import com.google.gson.reflect.TypeToken

class SyncPositionRetryCheckType : TypeToken<HopperCommonMessageResponse>()
