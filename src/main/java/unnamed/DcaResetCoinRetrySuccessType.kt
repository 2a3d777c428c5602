/*
 * TypeToken for HopperCommonMessageResponse, used by the retry runner for success replies.
 */
package unnamed

import com.google.gson.reflect.TypeToken

internal class DcaResetCoinRetrySuccessType: TypeToken<HopperCommonMessageResponse>()
