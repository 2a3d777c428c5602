/*
 * A Gson type token that captures HopperCommonMessageResponse for parsing.
 */
package unnamed

import com.google.gson.reflect.TypeToken

internal class ForgetPasswordMessageType : TypeToken<HopperCommonMessageResponse>()
