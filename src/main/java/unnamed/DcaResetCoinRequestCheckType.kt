/*
 * Gson TypeToken for HopperCommonMessageResponse, used by the runner's first parse attempt.
 */
package unnamed

import com.google.gson.reflect.TypeToken

internal class DcaResetCoinRequestCheckType: TypeToken<HopperCommonMessageResponse>()
