package unnamed

import com.google.gson.reflect.TypeToken

/**
 * Gson type token for HopperCommonMessageResponse, the same type as ForgetPasswordResponseType1.
 */
internal class ForgetPasswordResponseType2 : TypeToken<HopperCommonMessageResponse>()
