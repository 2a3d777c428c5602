/*
 * Another Gson type token, for the same HopperCommonMessageResponse type as
 * EnableMobilePushResponseType3.
 */
package unnamed

import com.google.gson.reflect.TypeToken

internal class EnableMobilePushResponseType4 : TypeToken<HopperCommonMessageResponse>()
