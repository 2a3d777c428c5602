/*
 * Subclassing TypeToken keeps HopperCommonMessageResponse's type available to Gson at runtime.
 */
package unnamed

import com.google.gson.reflect.TypeToken

class DeleteOneShortPositionRequest1Token3 : TypeToken<HopperCommonMessageResponse>()
