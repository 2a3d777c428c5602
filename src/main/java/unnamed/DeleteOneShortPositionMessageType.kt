/*
 * Gson type token that captures HopperCommonMessageResponse for deserializing message responses.
 */
package unnamed

import com.google.gson.reflect.TypeToken

class DeleteOneShortPositionMessageType : TypeToken<HopperCommonMessageResponse>()
