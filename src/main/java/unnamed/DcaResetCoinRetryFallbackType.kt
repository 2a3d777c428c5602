/*
 * TypeToken for HopperCommonMessageResponse, used by the retry runner after a failed parse.
 */
package unnamed

import com.google.gson.reflect.TypeToken

internal class DcaResetCoinRetryFallbackType: TypeToken<HopperCommonMessageResponse>()
