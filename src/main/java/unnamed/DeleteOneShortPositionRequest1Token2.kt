/*
 * Named Gson type token for reading response bodies as HopperCommonMessageResponse.
 */
package unnamed

import com.google.gson.reflect.TypeToken

class DeleteOneShortPositionRequest1Token2 : TypeToken<HopperCommonMessageResponse>()
