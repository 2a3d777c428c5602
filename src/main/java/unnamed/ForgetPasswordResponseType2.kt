package unnamed

import com.google.gson.reflect.TypeToken

/**
 * Gson type token for HopperCommonMessageResponse, the same type as ForgetPasswordMessageType.
 */
internal class ForgetPasswordResponseType2 : TypeToken<HopperCommonMessageResponse>()
