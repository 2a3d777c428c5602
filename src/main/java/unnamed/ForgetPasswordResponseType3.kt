package unnamed

import com.google.gson.reflect.TypeToken

/**
 * Gson type token for HopperCommonMessageResponse, the same type as ForgetPasswordResponseType1.
 */
internal class ForgetPasswordResponseType3 : TypeToken<HopperCommonMessageResponse>()
