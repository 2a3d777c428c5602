/*
 * Gson type token for HopperCommonMessageResponse, used in ChangeEmailRetry's fallback parse.
 */
package unnamed

import com.google.gson.reflect.TypeToken

internal class ChangeEmailRetryFallbackType: TypeToken<HopperCommonMessageResponse>() {
}
