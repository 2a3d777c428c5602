/*
 * Gson type token the retry uses when the common-message parse yields null.
 */
package unnamed

import com.google.gson.reflect.TypeToken

class DeleteMultipleShortPositionsRetryFallbackType : TypeToken<HopperCommonMessageResponse>()
