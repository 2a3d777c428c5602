/*
 * A Gson TypeToken that holds the generic type HopperCommonMessageResponse.
 */
package unnamed

import com.google.gson.reflect.TypeToken

class RemoveOnePositionRequest2Inner1Token2 : TypeToken<HopperCommonMessageResponse>()
