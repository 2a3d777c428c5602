/*
 * Reads the session's access token and adds it as headers that match the request's API version. It
 * then builds the URL and runs the call on the calling thread. Non-2xx replies, bodies that carry
 * both an error and a status, and thrown exceptions all become HopperAPIError values passed to
 * onFail. Any other body is parsed into a HopperCommonMessageResponse and passed to onSuccess. The
 * callbackInvoked flag connects the try body to the catch, so a callback that throws is not
 * reported a second time.
 */
package unnamed

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

class ChangePasswordRequestTask(
    private val request: HopperAPIRequest<HopperCommonMessageResponse>,
    private val onFail: (HopperAPIError) -> Unit,
    private val onSuccess: (HopperCommonMessageResponse) -> Unit
) : () -> Unit {
    override fun invoke() {
        // The token is read each time the task runs, so a task built after a session check uses
        // the current session.
        val accessToken = HopperAPISessionManager.shared.getSession()?.accessToken

        // Without a token nothing is sent, and the failure goes through handleError with
        // MISSING_ACCESS_TOKEN.
        if (accessToken == null) {
            request.handleError(onFail, HopperError.MISSING_ACCESS_TOKEN)
            return
        }

        // V2 endpoints get an OAuth Auth-Type header and a Bearer Authorization header; other
        // endpoints get the raw token in an access-token header.
        if (request.isV2Api) {
            request.addHeader("Auth-Type", "oauth")
            request.addHeader("Authorization", "Bearer $accessToken")
        } else {
            request.addHeader("access-token", accessToken)
        }

        // This flag is set just before any callback runs, so the catch can tell a callback's own
        // exception from a request failure.
        var callbackInvoked = false
        try {
            val url = request.createUrl()
            if (url == "") {
                callbackInvoked = true
                request.handleError(onFail, HopperError.MISSING_URL)
                return
            }

            val okRequest = request.generateRequest(url)

            // execute() blocks until the reply arrives, and use closes the response afterwards.
            request.client.newCall(okRequest).execute().use { response ->
                if (!response.isSuccessful) {
                    // The error field carries the HTTP status: a 500 reply gives error 500 with
                    // the body text, or "No response" when there is no body.
                    val errorBody = response.body?.string() ?: "No response"
                    if (HopperAPIConfigurationManager.shared.getConfig().debugModeEnabled) {
                        print("API ERROR RESPONSE :" + errorBody)
                    }
                    callbackInvoked = true
                    onFail(
                        HopperAPIError(
                            error = response.code,
                            message = errorBody,
                            status = 0,
                            code = null
                        )
                    )
                } else {
                    if (HopperAPIConfigurationManager.shared.getConfig().debugModeEnabled) {
                        print("API RESPONSE :" + response.body)
                    }

                    if (response.code in 200..299) {
                        val stringBody = response.body!!.string()
                        // A malformed body is logged and yields null instead of throwing.
                        val responseModel = try {
                            val gson = Gson()
                            val responseType = object : TypeToken<HopperCommonMessageResponse>() {}.type
                            println(responseType)
                            gson.fromJson<HopperCommonMessageResponse>(stringBody, responseType)
                        } catch (e: JsonParseException) {
                            Log.e("JSON Parse Error", "Error parsing JSON: ${e.message}")
                            e.printStackTrace()
                            Log.d("JSON Parse Error", "Response String that caused the error: $stringBody")
                            null
                        }

                        // A body counts as a failure only when it has both error and status. For
                        // example, {"error":5,"status":402} also calls sendDeviceUnauthorized,
                        // while a body with only a message goes to onSuccess.
                        if ((responseModel?.error != null) && (responseModel.status != null)) {
                            if (responseModel.status != null) {
                                if (responseModel.status == 402) {
                                    request.sendDeviceUnauthorized()
                                }
                            }
                            Log.d("HOPPER ERROR : ", responseModel.message ?: "No error message")

                            val hopperAPIError = HopperAPIError(
                                error = responseModel.error ?: 0,
                                message = responseModel.message,
                                status = responseModel.status ?: 0,
                                code = responseModel.code ?: 0
                            )

                            // onFail always sees UNKOWN_ERROR here; message, status and code keep
                            // the server's values.
                            hopperAPIError.error = HopperError.UNKOWN_ERROR

                            callbackInvoked = true
                            onFail(hopperAPIError)
                        } else {
                            // If the first parse failed, responseModel is null and the body is
                            // parsed again here; a second JsonParseException ends in the catch as
                            // UNKOWN_ERROR.
                            val gson = Gson()
                            val responseType = object : TypeToken<HopperCommonMessageResponse>() {}.type
                            println(responseType)
                            val response = gson.fromJson<HopperCommonMessageResponse>(stringBody, responseType)

                            callbackInvoked = true
                            onSuccess(response)
                        }
                    } else {
                        if (response.code == 402) {
                            request.sendDeviceUnauthorized()
                        }
                        val gson = Gson()
                        // Here the whole body is read as a HopperAPIError; a null parse result
                        // makes !! throw, which the catch reports as UNKOWN_ERROR.
                        val error = gson.fromJson(response.body!!.string(), HopperAPIError::class.java)!!

                        callbackInvoked = true
                        onFail(error)
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception from the URL, the network or parsing ends here as UNKOWN_ERROR with
            // status 0; an exception thrown by a callback is only logged.
            if (callbackInvoked) {
                // onFail is not called again, so a throwing callback never receives a second
                // failure.
                Log.e("HOPPER ERROR : ", "Callback failed: " + e.message)
                return
            }
            val error = HopperAPIError(
                error = 0,
                message = "Unkown response error occured",
                status = 0,
                code = null
            )

            error.error = HopperError.UNKOWN_ERROR

            onFail(error)
        }
    }
}
