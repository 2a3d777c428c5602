/*
 * Captures HopperCommonMessageResponse as a runtime type token for Gson parsing.
 */
package unnamed

import com.google.gson.reflect.TypeToken

class Check2FAResetRequestType3 : TypeToken<HopperCommonMessageResponse>() {}
