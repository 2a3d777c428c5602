/*
 * Gson type token for HopperCommonMessageResponse, used in ChangeEmailRetry's first parse.
 */
package unnamed

import com.google.gson.reflect.TypeToken

internal class ChangeEmailRetryCheckType: TypeToken<HopperCommonMessageResponse>() {
}
