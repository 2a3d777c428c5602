/*
 * Gson TypeToken subclass that captures HopperCommonMessageResponse for reflective JSON
 * deserialization.
 */
package unnamed

import com.google.gson.reflect.TypeToken

class TakeProfitType1 : TypeToken<HopperCommonMessageResponse>()
