/*
 * Re-sends a request with the session's current access token. DcaResetCoinAuthCheck builds it as
 * the action handed to checkAuthentication. The flow matches DcaResetCoinRequestRunner: headers,
 * URL, a blocking call, one body read and a Gson parse, with a body holding both error and status
 * treated as a failure. Only onFail is wrapped here; the two success paths set delivered by hand
 * just before onSuccess. The final catch checks that flag so a failure is never reported twice.
 */
package unnamed

import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonParseException

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

internal class DcaResetCoinRetryRunner (private val request: HopperAPIRequest<Any>, private val onFail: (HopperAPIError) -> Unit, private val onSuccess: (Any?) -> Unit) : () -> Unit {
    override fun invoke() {
        // The token is read when the retry runs, so whatever token the session holds at that
        // moment is the one sent. Without a token, no call is made.
        val accessToken = HopperAPISessionManager.shared.session?.accessToken
        if (accessToken == null) {
            request.handleError(onFail, HopperError.MISSING_ACCESS_TOKEN)
            return
        }
        if (request.isV2Api()) {
            request.addHeader("Auth-Type", "oauth")
            request.addHeader("Authorization", "Bearer $accessToken")
        } else request.addHeader("access-token", accessToken)
        // The wrapped onFail sets this itself. Success paths must set it manually before
        // onSuccess, so keep those assignments if the branches change.
        var delivered = false
        val onFail: (HopperAPIError) -> Unit = { delivered = true; this.onFail(it) }
        try {
            val url = request.createUrl()
            if (url == "") {
                request.handleError(onFail, HopperError.MISSING_URL)
                return
            }
            val genRequest = request.generateRequest(url)
            request.client.newCall(genRequest).execute().use {
                // OkHttp counts 200 to 299 as successful. Any other reply fails with its status
                // code first, so a 401 gives HopperAPIError(401, body, 0, null).
                if(!it.isSuccessful) {
                    val errorBody = it.body?.string() ?: "No response"
                    if (HopperAPIConfigurationManager.shared.config.debugModeEnabled) print("API ERROR RESPONSE :" + errorBody)
                    return onFail(HopperAPIError( it.code, errorBody, 0, null))
                }
                else {
                    if (HopperAPIConfigurationManager.shared.config.debugModeEnabled)  print("API RESPONSE :" + it.body)
                    if (it.code in 200 .. 299) {

                        // OK
                        val bodyString = it.body!!.string()

                        // On a JsonParseException the result is null, and the fallback parse below
                        // receives the same text.
                        val apiResult  = try {
                            val gson = Gson()
                            val type = DcaResetCoinRetryCheckType().type
                            println(type)
                            gson.fromJson<HopperCommonMessageResponse>(bodyString, type)
                        } catch (e: JsonParseException) {
                            Log.e("JSON Parse Error", "Error parsing JSON: ${e.message}")
                            e.printStackTrace()
                            Log.d("JSON Parse Error", "Response String that caused the error: $bodyString")
                            null
                        }

                        if (apiResult != null) {
                            // Status 402 together with an error value calls sendDeviceUnauthorized
                            // before failing. A body with only one of the two fields is delivered
                            // as a success.
                            if (apiResult.error != null && apiResult.status != null) {
                                if (apiResult.status == 402) {
                                    request.sendDeviceUnauthorized()
                                }
                                Log.d("HOPPER ERROR : ",  apiResult.message ?: "No error message")
                                val error = HopperAPIError(apiResult.error ?: 0, apiResult.message, apiResult.status ?: 0, apiResult.code ?: 0)
                                // The server's fields are kept, but the error kind is forced to
                                // UNKOWN_ERROR.
                                error.error = HopperError.UNKOWN_ERROR
                                return onFail(error)
                            }
                            else {
                                val gson = Gson()
                                val type = DcaResetCoinRetrySuccessType().type
                                println(type)
                                val response = gson.fromJson<HopperCommonMessageResponse>(bodyString, type)
                                // Set before the call, so an exception thrown by onSuccess is not
                                // followed by a generic failure.
                                delivered = true
                                return onSuccess(response)
                            }
                        } else {
                            val gson = Gson()
                            val type = DcaResetCoinRetryFallbackType().type
                            println(type)
                            val result = gson.fromJson<HopperCommonMessageResponse>(bodyString, type)
                            // Set for the same reason on the fallback path.
                            delivered = true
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
            Log.e("HOPPER ERROR : ", "Request failed: ${e.message}", e)
            // A set flag means a callback already ran, so nothing more is reported.
            if (delivered) return
        }
        // Reached only after an exception thrown before delivery, such as an IOException from
        // execute or a throw from the fallback parse.
        val error = HopperAPIError(0, "Unkown response error occured", 0, null)
        error.error = HopperError.UNKOWN_ERROR
        onFail(error)
    }
}
