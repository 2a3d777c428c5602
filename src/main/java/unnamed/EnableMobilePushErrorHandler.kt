/*
 * Handles a failed call for a HopperAPIRequest by retrying it once authentication has been checked
 * again, or by passing the error on. Only the three token errors lead to a retry. For these,
 * HopperAPISessionManager.shared.checkAuthentication runs a block that attaches the session's
 * current access token and sends the same request again, blocking the calling thread. The response
 * is then mapped into onSuccess with a HopperCommonMessageResponse or into onFail with a
 * HopperAPIError. Any other error goes straight to onFail, and onFail is also the second argument
 * handed to checkAuthentication.
 */
package unnamed

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

/**
 * Implements the error-callback function type, so it can be passed wherever a (HopperAPIError) ->
 * Unit is expected. It keeps the request to replay and the final success and failure callbacks.
 */
internal class EnableMobilePushErrorHandler (val request: HopperAPIRequest<Any>, val onSuccess: (HopperCommonMessageResponse) -> Unit, val onFail: (HopperAPIError) -> Unit) : (HopperAPIError) -> Unit {
    override fun invoke(error: HopperAPIError) {
        when(error.error) {
            // For example, INVALID_ACCESS_TOKEN starts the re-check and the retry, while
            // MISSING_URL falls to the else branch and reaches onFail unchanged.
            HopperError.INVALID_AUTH_CODE, HopperError.INVALID_ACCESS_TOKEN, HopperError.MISSING_ACCESS_TOKEN -> {
                HopperAPISessionManager.shared.checkAuthentication(
                    {

                        // The token is read inside the block, after the check has run, so the
                        // retry carries the session's current token rather than the one that
                        // failed. If the session or token is null, the request reports
                        // MISSING_ACCESS_TOKEN and nothing is sent.
                        val accessToken = HopperAPISessionManager.shared.session?.accessToken ?: return@checkAuthentication request.handleError(
                            this.onFail,
                            HopperError.MISSING_ACCESS_TOKEN
                        )

                        // V2 requests carry the token as a Bearer Authorization header together
                        // with Auth-Type; other requests use the access-token header.
                        if (request.isV2Api()) {
                            // Set V2 auth related headers (instead)
                            request.addHeader("Auth-Type", "oauth")
                            request.addHeader("Authorization", "Bearer " + accessToken)
                        } else {
                            request.addHeader("access-token", accessToken)
                        }

                        // As on the first attempt, any exception thrown here becomes UNKOWN_ERROR
                        // with code 0; one thrown by a callback is only logged.
                        var delivered = false
                        // These locals shadow the properties inside the try, so every delivery
                        // made through them sets delivered; the catch uses this.onFail to reach
                        // the real callback.
                        val onFail: (HopperAPIError) -> Unit = { delivered = true; this.onFail(it) }
                        val onSuccess: (HopperCommonMessageResponse) -> Unit = { delivered = true; this.onSuccess(it) }
                        try {
                            val url = request.createUrl()
                            // An empty URL is reported as MISSING_URL through the wrapped onFail,
                            // so delivered is set and no network call is made.
                            if (url.equals("")) {
                                request.handleError(
                                    onFail,
                                    HopperError.MISSING_URL
                                ) // Cancel the request if no url provided
                                return@checkAuthentication
                            }

                            val httpRequest = request.generateRequest(url)

                            val client = request.client
                            // execute() blocks until the response arrives, and use closes the
                            // response on every exit from the block, including the early returns.
                            client.newCall(httpRequest).execute().use { response ->
                                // Error Handler
                                if (!response.isSuccessful) {
                                    // The body can be read only once, so it is read here and
                                    // reused. A missing body becomes "No response". For example,
                                    // status 500 with body "oops" is delivered as
                                    // HopperAPIError(500, "oops", 0, null).
                                    val body = response.body?.string() ?: "No response"
                                    if ( HopperAPIConfigurationManager.shared.config.debugModeEnabled ) {
                                        val errString : String = "API ERROR RESPONSE :" + body
                                        System.out.print(errString)
                                    }
                                    val code = response.code
                                    onFail(HopperAPIError(code, body, 0, null))
                                    return@checkAuthentication
                                }

                                if (HopperAPIConfigurationManager.shared.config.debugModeEnabled) {
                                    // This prints the body object, not its text, so the body
                                    // remains unread for the string() call below.
                                    print("API RESPONSE :" + response.body)
                                }

                                // Run the onSuccess function
                                when (response.code) {
                                    in 200..299 -> {
                                        // The text is kept in str because both parses below need
                                        // it, and the body cannot be read a second time.
                                        val str = response.body!!.string()
                                        var dataResponse: HopperCommonMessageResponse?



                                        try {
                                            val type = object : TypeToken<HopperCommonMessageResponse>(){}.getType()
                                            println(type)
                                            // Only JsonParseException is caught here, and it
                                            // leaves dataResponse null. Any other exception goes
                                            // to the outer catch.
                                            dataResponse = Gson().fromJson(str, type)
                                        } catch (e: JsonParseException) {
                                            Log.e("JSON Parse Error", "Error parsing JSON: ${e.message}")
                                            e.printStackTrace()
                                            Log.d("JSON Parse Error", "Response String that caused the error: $str")
                                            dataResponse = null
                                        }


                                        if (dataResponse != null) {

                                            // A 2xx body can still describe a failure. For
                                            // example, {"error":1,"status":402} first calls
                                            // sendDeviceUnauthorized, then fails with
                                            // HopperAPIError(1, message, 402, code or 0), with its
                                            // error set to UNKOWN_ERROR.
                                            if(dataResponse.error != null && dataResponse.status != null) {
                                                if (dataResponse.status == 402 ) {
                                                    request.sendDeviceUnauthorized()
                                                }
                                                Log.d("HOPPER ERROR : ", dataResponse.message ?: "No error message")
                                                return@checkAuthentication onFail(
                                                    HopperAPIError(dataResponse.error ?: 0, dataResponse.message, dataResponse.status ?: 0, dataResponse.code ?: 0).also { it.error = HopperError.UNKOWN_ERROR }
                                                )
                                            }

                                            val type = object : TypeToken<HopperCommonMessageResponse>(){}.getType()
                                            println(type)
                                            // The body is parsed again, and the fresh object goes
                                            // to onSuccess.
                                            return@checkAuthentication onSuccess(Gson().fromJson(str, type))
                                        }


                                        // This is reached when the first parse failed or gave
                                        // null. If this second parse throws, the outer catch
                                        // reports UNKOWN_ERROR.
                                        val type = object : TypeToken<HopperCommonMessageResponse>(){}.getType()
                                        println(type)
                                        onSuccess(Gson().fromJson(str, type))
                                    }
                                    else -> {
                                        // A 402 also calls sendDeviceUnauthorized here, and the
                                        // body itself is parsed as the HopperAPIError that onFail
                                        // receives.
                                        if (response.code == 402 ) {
                                            request.sendDeviceUnauthorized()
                                        }
                                        //Failed
                                        return@checkAuthentication onFail(
                                            Gson().fromJson(
                                                response.body!!.string(),
                                                HopperAPIError::class.java
                                            )
                                        )
                                    }
                                }
                            }
                        } catch (ex: Exception) {
                            // Once a result has been delivered, calling onFail again would give
                            // the caller two outcomes, so the exception is only logged.
                            if (delivered) {
                                Log.e("HOPPER ERROR : ", "Callback failed: " + ex.message)
                                return@checkAuthentication
                            }
                            // Gives an unknown Error
                            this.onFail(HopperAPIError(0, "Unkown response error occured", 0, null).also { it.error = HopperError.UNKOWN_ERROR })
                        }
                    },
                    this.onFail
                )
            }
            else -> {
                // Errors that are not about the token are forwarded unchanged, with no retry.
                this.onFail(error)
            }
        }
    }
}
