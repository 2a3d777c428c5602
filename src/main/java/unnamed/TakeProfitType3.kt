/*
 * Gson TypeToken subclass that preserves HopperCommonMessageResponse as a concrete parse target.
 */
package unnamed

import com.google.gson.reflect.TypeToken

class TakeProfitType3 : TypeToken<HopperCommonMessageResponse>()
