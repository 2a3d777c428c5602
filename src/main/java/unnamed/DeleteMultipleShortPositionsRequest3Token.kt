/*
 * Gson type token that captures HopperCommonMessageResponse as a reusable named subclass.
 */
package unnamed

import com.google.gson.reflect.TypeToken

class DeleteMultipleShortPositionsRequest3Token : TypeToken<HopperCommonMessageResponse>()
