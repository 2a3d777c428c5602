/*
 * Gson type token the retry uses to map bodies that have no error or status.
 */
package unnamed

import com.google.gson.reflect.TypeToken

class DeleteMultipleShortPositionsRetrySuccessType : TypeToken<HopperCommonMessageResponse>()
