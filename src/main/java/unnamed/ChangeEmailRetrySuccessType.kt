/*
 * Gson type token for HopperCommonMessageResponse, used when ChangeEmailRetry parses success.
 */
package unnamed

import com.google.gson.reflect.TypeToken

internal class ChangeEmailRetrySuccessType: TypeToken<HopperCommonMessageResponse>() {
}
