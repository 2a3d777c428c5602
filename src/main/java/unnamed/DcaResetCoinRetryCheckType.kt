/*
 * TypeToken for HopperCommonMessageResponse, used by the retry runner's first parse.
 */
package unnamed

import com.google.gson.reflect.TypeToken

internal class DcaResetCoinRetryCheckType: TypeToken<HopperCommonMessageResponse>()
