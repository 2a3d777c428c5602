/*
 * Sends a request synchronously using the session's access token, then reports the reply through
 * onSuccess or onFail. It adds auth headers, builds the URL and call, reads the body once and
 * parses it with Gson as HopperCommonMessageResponse. A body with both error and status set counts
 * as a failure; any other 2xx body counts as a success. Wrapped callbacks record delivery, so the
 * final catch does not add a generic error after a callback has run.
 */
package unnamed

import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonParseException

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

internal class DcaResetCoinRequestRunner (private val request: HopperAPIRequest<Any>, private val onFail: (HopperAPIError) -> Unit, private val onSuccess: (Any?) -> Unit) : () -> Unit {
    override fun invoke() {
        // The token is read at call time. With no session or token, nothing is sent and
        // handleError reports MISSING_ACCESS_TOKEN.
        val accessToken = HopperAPISessionManager.shared.session?.accessToken
        if (accessToken == null) {
            request.handleError(onFail, HopperError.MISSING_ACCESS_TOKEN)
            return
        }
        // V2 endpoints get OAuth bearer headers. Other endpoints get the raw token in one
        // access-token header.
        if (request.isV2Api()) {
            request.addHeader("Auth-Type", "oauth")
            request.addHeader("Authorization", "Bearer $accessToken")
        } else request.addHeader("access-token", accessToken)
        // The wrappers below set this before the real callback runs, so an exception thrown inside
        // a callback is not followed by a second failure report.
        var delivered = false
        val onFail: (HopperAPIError) -> Unit = { delivered = true; this.onFail(it) }
        val onSuccess: (Any?) -> Unit = { delivered = true; this.onSuccess(it) }
        try {
            val url = request.createUrl()
            if (url == "") {
                request.handleError(onFail, HopperError.MISSING_URL)
                return
            }
            val genRequest = request.generateRequest(url)
            // execute blocks the calling thread until the reply arrives. use closes the response
            // on every exit, including the returns inside it.
            request.client.newCall(genRequest).execute().use {
                if(!it.isSuccessful) {
                    val errorBody = it.body?.string() ?: "No response"
                    if (HopperAPIConfigurationManager.shared.config.debugModeEnabled) print("API ERROR RESPONSE :" + errorBody)
                    // A non-2xx reply fails with the HTTP code first, so a 500 whose body is oops
                    // gives HopperAPIError(500, "oops", 0, null).
                    return onFail(HopperAPIError( it.code, errorBody, 0, null))
                }
                else {
                    if (HopperAPIConfigurationManager.shared.config.debugModeEnabled)  print("API RESPONSE :" + it.body)
                    if (it.code in 200 .. 299) {

                        // OK
                        val bodyString = it.body!!.string()

                        // Malformed JSON is logged and yields null instead of throwing, which
                        // routes control to the fallback parse.
                        val apiResult  = try {
                            val gson = Gson()
                            val type = DcaResetCoinRequestCheckType().type
                            println(type)
                            gson.fromJson<HopperCommonMessageResponse>(bodyString, type)
                        } catch (e: JsonParseException) {
                            Log.e("JSON Parse Error", "Error parsing JSON: ${e.message}")
                            e.printStackTrace()
                            Log.d("JSON Parse Error", "Response String that caused the error: $bodyString")
                            null
                        }

                        if (apiResult != null) {
                            // Both fields are required here. For example, error 5 with status 402
                            // calls sendDeviceUnauthorized and then fails, while error without
                            // status is treated as a success.
                            if (apiResult.error != null && apiResult.status != null) {
                                if (apiResult.status == 402) {
                                    request.sendDeviceUnauthorized()
                                }
                                Log.d("HOPPER ERROR : ",  apiResult.message ?: "No error message")
                                val error = HopperAPIError(apiResult.error ?: 0, apiResult.message, apiResult.status ?: 0, apiResult.code ?: 0)
                                // The error kind is always UNKOWN_ERROR here; the server's numbers
                                // stay in the other fields.
                                error.error = HopperError.UNKOWN_ERROR
                                return onFail(error)
                            }
                            else {
                                val gson = Gson()
                                val type = DcaResetCoinRequestSuccessType().type
                                println(type)
                                val response = gson.fromJson<HopperCommonMessageResponse>(bodyString, type)
                                return onSuccess(response)
                            }
                        } else {
                            // Reparses the same text that just failed. If this throws, the outer
                            // catch ends in the generic error below.
                            val gson = Gson()
                            val type = DcaResetCoinRequestFallbackType().type
                            println(type)
                            val result = gson.fromJson<HopperCommonMessageResponse>(bodyString, type)
                            return onSuccess(result)
                        }
                    }
                    else {
                        if (it.code == 402) {
                            request.sendDeviceUnauthorized()
                        }
                        val gson = Gson()
                        val error = gson.fromJson(it.body!!.string(), HopperAPIError::class.java)!!
                        return onFail(error)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("HOPPER ERROR : ", "Request failed", e)
            if (delivered) return
        }
        // Reached only after an exception thrown before any callback ran, for example an
        // IOException from execute.
        val error = HopperAPIError(0, "Unkown response error occured", 0, null)
        error.error = HopperError.UNKOWN_ERROR
        onFail(error)
    }
}
