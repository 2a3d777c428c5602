/*
 * TypeToken for HopperCommonMessageResponse, used when the first parse yielded null.
 */
package unnamed

import com.google.gson.reflect.TypeToken

internal class DcaResetCoinRequestFallbackType: TypeToken<HopperCommonMessageResponse>()
