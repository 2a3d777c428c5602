/*
 * Resends a HopperAPIRequest once SyncPositionAuthCheck has asked the session manager to
 * re-authenticate, and reports the result to the original callbacks. It follows the same steps as
 * SyncPositionRequestAction: headers from the current session token, a URL check, a blocking
 * OkHttp call, then parsing as HopperCommonMessageResponse. The one difference is that it uses the
 * named tokens SyncPositionRetryCheckType, SyncPositionRetrySuccessType and
 * SyncPositionRetryFallbackType. Failures go straight to onFail rather than back through
 * SyncPositionAuthCheck, so a second authorization error is not retried here.
 */
package unnamed

import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonParseException

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

import okhttp3.Response

class SyncPositionRetryAction(
    private val request: HopperAPIRequest<Any>,
    private val onFail: (HopperAPIError) -> Unit,
    private val onSuccess: (Any) -> Unit
) : () -> Unit {
    override fun invoke() {
        // The token is read after re-authentication, so a refreshed value is sent. If there is
        // still no token, the retry ends as MISSING_ACCESS_TOKEN.
        val st = HopperAPISessionManager.shared.session?.accessToken
        if (st != null) {
            if (request.isV2Api) {
                request.addHeader("Auth-Type", "oauth")
                request.addHeader("Authorization", "Bearer $st")
            } else {
                request.addHeader("access-token", st)
            }
        } else {
            request.handleError(onFail, HopperError.MISSING_ACCESS_TOKEN)
            return
        }
        val response: Response
        try {
            val url = request.createUrl()
            // An empty URL ends the retry as MISSING_URL without a network call.
            if (url == "") {
                request.handleError(onFail, HopperError.MISSING_URL)
                return
            }
            val req = request.generateRequest(url)
            response = request.client.newCall(req).execute()
        } catch (failure: Exception) {
            // Failures while building or executing the call collapse into UNKOWN_ERROR with code
            // 0.
            val apiError = HopperAPIError(0, "Unkown response error occured",  0, null)
            apiError.error = HopperError.UNKOWN_ERROR
            onFail(apiError)
            return
        }
        // delivered becomes true as soon as either wrapped callback runs. The catch block uses it
        // so it never sends a second failure after a callback.
        var delivered = false
        val onFail: (HopperAPIError) -> Unit = { delivered = true; this.onFail(it) }
        val onSuccess: (Any) -> Unit = { delivered = true; this.onSuccess(it) }
        try {
            response.use {
                if (!response.isSuccessful) {
                    // The error text, or "No response" when the body is absent, is paired with the
                    // HTTP code.
                    val body = response.body?.string()
                    if (HopperAPIConfigurationManager.shared.config.debugModeEnabled) {
                        print("API ERROR RESPONSE :" + (body ?: "No response"))
                    }
                    (onFail(HopperAPIError(response.code, body
                            ?: "No response",  0, null)))

                } else {

                    if (HopperAPIConfigurationManager.shared.config.debugModeEnabled) {
                        print("API RESPONSE :" + response.body)
                    }
                    val responseCode = response.code
                    if (200 <= responseCode && responseCode < 300) {
                        // Read once as a string. A missing body makes !! throw, which ends in the
                        // generic UNKOWN_ERROR.
                        val jsonString = response.body!!.string()
                        // Only a JsonParseException is turned into null here.
                        val commonMsg: HopperCommonMessageResponse? = try {
                            val gson = Gson()
                            val type = SyncPositionRetryCheckType().type
                            println(type)
                            gson.fromJson(jsonString, type)
                        } catch (e: JsonParseException) {
                            Log.e("JSON Parse Error", "Error parsing JSON: " + e.message)
                            e.printStackTrace()
                            Log.d(
                                "JSON Parse Error",
                                "Response String that caused the error: $jsonString"
                            )
                            null
                        }
                        if (commonMsg != null) {
                            // A 2xx body with both error and status set is a failure. A status of
                            // 402 also calls sendDeviceUnauthorized first.
                            if (commonMsg.error != null && commonMsg.status != null) {
                                if (commonMsg.status != null && commonMsg.status == 402) {
                                    request.sendDeviceUnauthorized()
                                }
                                Log.d("HOPPER ERROR : ", commonMsg.message ?: "No error message")
                                val apiError = HopperAPIError(
                                    commonMsg.error ?: 0,
                                    commonMsg.message,
                                    commonMsg.status ?: 0,
                                    commonMsg.code ?: 0
                                )
                                // The kind is forced to UNKOWN_ERROR even though the body's own
                                // codes are kept.
                                apiError.error = HopperError.UNKOWN_ERROR
                                onFail(apiError)
                            } else {
                                // A body without both error fields is reparsed, and that new
                                // object is handed to onSuccess.
                                val gson = Gson()
                                val type = SyncPositionRetrySuccessType().type
                                println(type)
                                onSuccess(gson.fromJson<HopperCommonMessageResponse>(jsonString, type))
                            }
                        } else {
                            // Reached after a caught parse error or a null parse result, such as
                            // an empty body. Its reparse result, possibly null, goes to onSuccess.
                            val gson = Gson()
                            val type = SyncPositionRetryFallbackType().type
                            println(type)
                            onSuccess(gson.fromJson<HopperCommonMessageResponse>(jsonString, type))
                        }
                    } else {
                        // For a successful response outside 200..299, a 402 notifies the request
                        // before the body is decoded as a HopperAPIError.
                        if (response.code == 402) {
                            request.sendDeviceUnauthorized()
                        }
                        val gson = Gson()
                        val apiError = gson.fromJson(response.body!!.string(), HopperAPIError::class.java)
                        onFail(apiError)
                    }
                }
            }
        } catch (ex: Exception) {
            // Parse errors before any callback land here as UNKOWN_ERROR; a throwing callback is only logged.
            if (delivered) {
                Log.e("HOPPER ERROR : ", "Callback failed: " + ex.message)
                return
            }
            // Exceptions raised before any callback produce a single generic failure.
            val apiError = HopperAPIError(0, "Unkown response error occured", 0, null)
            apiError.error = HopperError.UNKOWN_ERROR
            onFail(apiError)
        }
    }
}
