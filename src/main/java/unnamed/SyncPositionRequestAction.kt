/*
 * Sends one HopperAPIRequest synchronously and turns the outcome into a call of onFail or
 * onSuccess. First it attaches the current session token as headers. Then it builds the URL and
 * executes the call on request.client, blocking the calling thread. A 2xx body is parsed as
 * HopperCommonMessageResponse: one carrying both error and status is reported as a failure, and
 * anything else goes to onSuccess. The delivered flag is set by wrappers around both callbacks, so
 * the final catch can tell parsing failures from callback failures.
 */
package unnamed

import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

import okhttp3.Response

class SyncPositionRequestAction(
    private val request: HopperAPIRequest<Any>,
    private val onFail: (HopperAPIError) -> Unit,
    private val onSuccess: (Any) -> Unit
) : () -> Unit {
    override fun invoke() {
        // The token is read from the shared session on every call, so a token refreshed earlier is
        // picked up. With no session or no token, nothing is sent.
        val authToken = HopperAPISessionManager.shared.session?.accessToken
        if (authToken != null) {
            // V2 endpoints take an OAuth bearer header pair; other endpoints take a single
            // access-token header.
            if (request.isV2Api) {
                request.addHeader("Auth-Type", "oauth")
                request.addHeader("Authorization", "Bearer $authToken")
            } else {
                request.addHeader("access-token", authToken)
            }
        } else {
            // Returning here ensures no network call is made without credentials.
            request.handleError(onFail, HopperError.MISSING_ACCESS_TOKEN)
            return
        }
        val response: Response
        try {
            val url = request.createUrl()
            // An empty URL from createUrl is reported as MISSING_URL rather than being requested.
            if (url == "") {
                request.handleError(onFail, HopperError.MISSING_URL)
                return
            }
            val req = request.generateRequest(url)
            response = request.client.newCall(req).execute()
        } catch (failure: Exception) {
            // Any exception while building or executing the call, such as an I/O failure, becomes
            // a generic UNKOWN_ERROR with code 0, and the exception itself is dropped.
            val apiError = HopperAPIError(0, "Unkown response error occured",  0, null)
            apiError.error = HopperError.UNKOWN_ERROR
            onFail(apiError)
            return
        }
        // The local wrappers shadow the fields, so every callback below records that it ran before
        // delegating to the real one.
        var delivered = false
        val onFail: (HopperAPIError) -> Unit = { delivered = true; this.onFail(it) }
        val onSuccess: (Any) -> Unit = { delivered = true; this.onSuccess(it) }
        try {
            // use closes the response and its body on every path out of this block, including
            // exceptions.
            response.use {
                if (!response.isSuccessful) {
                    // The body can be read only once. Its text, or "No response" when there is
                    // none, is sent to onFail together with the HTTP code.
                    val errorBody = response.body?.string()
                    if (HopperAPIConfigurationManager.shared.config.debugModeEnabled) {
                        print("API ERROR RESPONSE :" + (errorBody ?: "No response"))
                    }
                    (onFail(HopperAPIError(response.code, errorBody
                            ?: "No response",  0, null)))

                } else {

                    if (HopperAPIConfigurationManager.shared.config.debugModeEnabled) {
                        print("API RESPONSE :" + response.body)
                    }
                    val responseCode = response.code
                    if (200 <= responseCode && responseCode < 300) {
                        // The body is consumed once into a string so it can be parsed more than
                        // once below. The !! throws into the outer catch when there is no body.
                        val jsonString = response.body!!.string()
                        // A JsonParseException yields null instead of aborting. Any other
                        // exception propagates to the outer catch.
                        val commonMsg: HopperCommonMessageResponse? = try {
                            val gson = Gson()
                            val type = object : TypeToken<HopperCommonMessageResponse>() {}.type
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
                            // Both error and status must be present for a 2xx body to count as a
                            // failure. For example, {"error":5,"status":402} notifies
                            // sendDeviceUnauthorized and then fails with error 5, status 402 and
                            // code 0, because the missing code defaults to 0.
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
                                // The error kind is UNKOWN_ERROR whatever the body's fields say.
                                apiError.error = HopperError.UNKOWN_ERROR
                                onFail(apiError)
                            } else {
                                // The same string is parsed a second time, and this fresh object
                                // is what onSuccess receives.
                                val gson = Gson()
                                val type = object : TypeToken<HopperCommonMessageResponse>() {}.type
                                println(type)
                                onSuccess(gson.fromJson<HopperCommonMessageResponse>(jsonString, type))
                            }
                        } else {
                            // commonMsg is null after a caught parse error or when Gson returns
                            // null, as it does for an empty body. The string is parsed again and
                            // that result goes to onSuccess. A second parse error lands in the
                            // outer catch.
                            val gson = Gson()
                            val type = object : TypeToken<HopperCommonMessageResponse>() {}.type
                            println(type)
                            onSuccess(gson.fromJson<HopperCommonMessageResponse>(jsonString, type))
                        }
                    } else {
                        // This branch covers a successful response whose code is outside 200..299.
                        // A 402 notifies the request before the body is decoded directly into a
                        // HopperAPIError.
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
            // Parse failures before any callback end up here as UNKOWN_ERROR; a throwing callback is only logged.
            if (delivered) {
                Log.e("HOPPER ERROR : ", "Callback failed: " + ex.message)
                return
            }
            // Reached when an exception occurs before any callback, such as a missing body or a
            // malformed error body. One generic UNKOWN_ERROR is reported.
            val apiError = HopperAPIError(0, "Unkown response error occured",  0, null)
            apiError.error = HopperError.UNKOWN_ERROR
            onFail(apiError)
        }
    }
}
