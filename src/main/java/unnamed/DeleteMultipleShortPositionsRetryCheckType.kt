/*
 * Gson type token the retry uses to check a body for common error fields.
 */
package unnamed

import com.google.gson.reflect.TypeToken

class DeleteMultipleShortPositionsRetryCheckType : TypeToken<HopperCommonMessageResponse>()
