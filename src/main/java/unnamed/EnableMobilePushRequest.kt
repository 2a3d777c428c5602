/*
 * Sends a HopperAPIRequest once and turns the result into one callback. It first takes the access
 * token from HopperAPISessionManager.shared and adds the header that fits the API version. It then
 * builds the URL and the HTTP request and executes the call synchronously on the request's client.
 * Non-2xx statuses, and 2xx bodies that carry both an error and a status, go to onFail as a
 * HopperAPIError; any other 2xx body is parsed into a HopperCommonMessageResponse for onSuccess.
 * The steps match the retry block in EnableMobilePushErrorHandler.
 */
package unnamed

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

/**
 * Implements () -> Unit, so the whole call runs when the object is invoked. It is usually given
 * the failure and success adapters for a HopperAPICallback.
 */
internal class EnableMobilePushRequest (val request: HopperAPIRequest<Any>, val onFail: (HopperAPIError) -> Unit, val onSuccess: (HopperCommonMessageResponse) -> Unit) : () -> Unit   {

    override fun invoke() {
        // With no session or no token, the request fails with MISSING_ACCESS_TOKEN before any
        // header is set or anything is sent.
        val accessToken = HopperAPISessionManager.shared.session?.accessToken ?: return request.handleError(this.onFail, HopperError.MISSING_ACCESS_TOKEN)

        if (request.isV2Api()) {
            // Set V2 auth related headers (instead)
            request.addHeader("Auth-Type", "oauth")
            request.addHeader("Authorization", "Bearer " + accessToken)
        } else {
            request.addHeader("access-token", accessToken)
        }

        // Any exception thrown below, from the network call or from parsing, ends in onFail with
        // UNKOWN_ERROR and code 0; an exception thrown by a callback is only logged.
        var delivered = false
        // Both wrappers record that a result went out. The catch below relies on this to tell a
        // network or parse failure apart from an exception thrown inside a callback.
        val onFail: (HopperAPIError) -> Unit = { delivered = true; this.onFail(it) }
        val onSuccess: (HopperCommonMessageResponse) -> Unit = { delivered = true; this.onSuccess(it) }
        try {
            val url = request.createUrl()
            // An empty URL stops the request with MISSING_URL, delivered through the wrapped
            // onFail.
            if (url.equals("")) {
                request.handleError(onFail, HopperError.MISSING_URL) // Cancel the request if no url provided
                return
            }

            val httpRequest = request.generateRequest(url)

            val client = request.client
            // The call blocks the current thread, and use closes the response on each return path.
            client.newCall(httpRequest).execute().use { response ->
                // Error Handler
                if (!response.isSuccessful) {
                    // For example, a 404 with no body is delivered as HopperAPIError(404, "No
                    // response", 0, null).
                    val body = response.body?.string() ?: "No response"
                    if ( HopperAPIConfigurationManager.shared.config.debugModeEnabled ) {
                        val errString : String = "API ERROR RESPONSE :" + body
                        System.out.print(errString)
                    }
                    val code = response.code
                    onFail(HopperAPIError(code, body, 0, null))
                    return
                }

                // Printing the ResponseBody object leaves its content unconsumed for the later
                // string() call.
                if (HopperAPIConfigurationManager.shared.config.debugModeEnabled) {
                    print("API RESPONSE :" + response.body)
                }

                // Run the onSuccess function
                when (response.code) {
                    in 200..299 -> {
                        // The text is read a single time and shared by the parses that follow.
                        val str = response.body!!.string()
                        var dataResponse: HopperCommonMessageResponse?



                        try {
                            val type = object : TypeToken<HopperCommonMessageResponse>(){}.getType()
                            println(type)
                            // A malformed body is logged and leaves dataResponse null instead of
                            // failing the request.
                            dataResponse = Gson().fromJson(str, type)
                        } catch (e: JsonParseException) {
                            Log.e("JSON Parse Error", "Error parsing JSON: ${e.message}")
                            e.printStackTrace()
                            Log.d("JSON Parse Error", "Response String that caused the error: $str")
                            dataResponse = null
                        }


                        if (dataResponse != null) {

                            // A success status can still carry an error payload. When both error
                            // and status are set, onFail receives error, message, status and code
                            // (0 for null), with its kind forced to UNKOWN_ERROR. A status of 402
                            // also calls sendDeviceUnauthorized.
                            if(dataResponse.error != null && dataResponse.status != null) {
                                if (dataResponse.status == 402 ) {
                                    request.sendDeviceUnauthorized()
                                }
                                Log.d("HOPPER ERROR : ", dataResponse.message ?: "No error message")
                                return onFail(
                                    HopperAPIError(dataResponse.error ?: 0, dataResponse.message, dataResponse.status ?: 0, dataResponse.code ?: 0).also { it.error = HopperError.UNKOWN_ERROR }
                                )
                            }

                            val type = object : TypeToken<HopperCommonMessageResponse>(){}.getType()
                            println(type)
                            // The body is parsed a second time into a new object for onSuccess.
                            return onSuccess(Gson().fromJson(str, type))
                        }


                        // This runs only when the first parse produced no object. An exception
                        // here lands in the catch.
                        val type = object : TypeToken<HopperCommonMessageResponse>(){}.getType()
                        println(type)
                        onSuccess(Gson().fromJson(str, type))
                    }
                    else -> {
                        // For a 402, the device is reported as unauthorized before the error body
                        // is parsed into a HopperAPIError.
                        if (response.code == 402 ) {
                            request.sendDeviceUnauthorized()
                        }
                        //Failed
                        return onFail(
                            Gson().fromJson(
                                response.body!!.string(),
                                HopperAPIError::class.java
                            )
                        )
                    }
                }
            }
        } catch (ex: Exception) {
            // A callback has already received a result, so the exception is logged instead of
            // being turned into a second outcome.
            if (delivered) {
                Log.e("HOPPER ERROR : ", "Callback failed: " + ex.message)
                return
            }
            // Gives an unknown Error
            this.onFail(HopperAPIError(0, "Unkown response error occured", 0, null).also { it.error = HopperError.UNKOWN_ERROR })
        }
    }

}
