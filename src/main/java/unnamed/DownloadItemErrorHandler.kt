/*
 * Handles a failed request by looking at the kind of HopperAPIError it receives. For
 * EXPECTED_DEVICE_NOT_AUTHORIZED, EXPECTED_USER_NOT_AUTHENTICATED and MISMATCHED_ACCESS_SCOPE, it
 * asks HopperAPISessionManager.shared to check authentication. In the first lambda it gives that
 * call, it reads the session token, adds auth headers to the stored request object and runs the
 * request again on the current thread. It parses the result with Gson in the same steps as
 * DownloadItemRequest. Every other error kind goes to onFail unchanged.
 */
package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import android.util.Log
import kotlin.io.use

/**
 * request is the object that is rerun and changed by the retry. onSuccess and onFail get the
 * retry's outcome, or onFail gets the original error when no retry is tried.
 */
class DownloadItemErrorHandler(
    private val request: HopperAPIRequest<Any>,
    private val onSuccess: (HopperCommonMessageResponse) -> Unit,
    private val onFail: (HopperAPIError) -> Unit
) : (HopperAPIError) -> Unit {
    override fun invoke(error: HopperAPIError) {
        when (error.error) {
            // The retry reports straight to onFail and onSuccess rather than coming back into
            // invoke. So a second auth failure during the retry is passed on, not retried again.
            HopperError.EXPECTED_DEVICE_NOT_AUTHORIZED, HopperError.EXPECTED_USER_NOT_AUTHENTICATED, HopperError.MISMATCHED_ACCESS_SCOPE -> {
                // retry the request once the session is authenticated again
                HopperAPISessionManager.shared.checkAuthentication(
                    {
                        // The token is read inside the callback, after the authentication check,
                        // not before it. A null session or token ends the retry with
                        // MISSING_ACCESS_TOKEN.
                        val token = HopperAPISessionManager.shared.session?.accessToken

                        if (token == null) {
                            request.handleError(
                                onFail,
                                HopperError.MISSING_ACCESS_TOKEN
                            )
                            return@checkAuthentication
                        }


                        // V2 endpoints get an Auth-Type header plus a bearer Authorization header;
                        // others get the raw token under access-token. For example, token abc on
                        // V2 gives Authorization: Bearer abc.
                        if (request.isV2Api) {
                            request.addHeader("Auth-Type", "oauth")
                            request.addHeader("Authorization", "Bearer $token")
                        } else {
                            request.addHeader("access-token", token)
                        }

                        // delivered records whether a callback has run. The shadowing onFail and
                        // onSuccess set it before forwarding, so an exception thrown inside a
                        // callback is only logged by the catch below and never causes a second
                        // onFail.
                        var delivered = false
                        val onFail: (HopperAPIError) -> Unit = { delivered = true; this.onFail(it) }
                        val onSuccess: (HopperCommonMessageResponse) -> Unit = { delivered = true; this.onSuccess(it) }
                        try {
                            // create url
                            val url = request.createUrl()
                            // An empty URL from createUrl stops the retry before any network call.
                            if (url == "") {
                                request.handleError(onFail, HopperError.MISSING_URL)
                                return@checkAuthentication
                            }

                            // make request
                            val r = request.generateRequest(url)


                            // execute the call and close the response afterwards
                            request.client.newCall(r).execute().use { response ->


                                if (!response.isSuccessful) {
                                    // the body can only be read once
                                    val rawResponseBody = response.body?.string()
                                    // Debug output is printed only when debugModeEnabled is
                                    // exactly true; null counts as off.
                                    if (HopperAPIConfigurationManager.shared.config.debugModeEnabled == true) {
                                        print(
                                            "API ERROR RESPONSE :" + (rawResponseBody
                                                ?: "No response")
                                        )
                                    }

                                    val errorCode = response.code
                                    val errorResponseBody = rawResponseBody ?: "No response"

                                    // A non-2xx status becomes HopperAPIError(code, body text, 0,
                                    // null). For example, 404 with body Not found gives
                                    // HopperAPIError(404, "Not found", 0, null), and a missing
                                    // body gives the text No response.
                                    val httpErrorInstance =
                                        HopperAPIError(errorCode, errorResponseBody, 0, null)
                                    onFail(httpErrorInstance)
                                } else {
                                    // handle success
                                    if (HopperAPIConfigurationManager.shared.config.debugModeEnabled == true) {
                                        print("API RESPONSE :" + response.body)
                                    }


                                    // handle other responses
                                    if (response.code in 200..299) {
                                        // The body is read once into jsonString, and both parses
                                        // below reuse that text.
                                        val jsonString = response.body!!.string()

                                        // A JsonParseException is caught here and turns into null.
                                        // That sends control to the re-parse branch further down
                                        // instead of to the outer catch.
                                        val responseData: HopperCommonMessageResponse? =
                                            try {
                                                val gson = Gson()

                                                val responseType =
                                                    object : TypeToken<HopperCommonMessageResponse>() {}.type
                                                println(responseType)
                                                gson.fromJson(jsonString, responseType)
                                            } catch (e: JsonParseException) {
                                                // JSON parsing error handling
                                                Log.e(
                                                    "JSON Parse Error",
                                                    "Error parsing JSON: ${e.message}"
                                                )

                                                // Optional: Print the stack trace for more detailed information
                                                e.printStackTrace()

                                                // Optional: Log the raw JSON string for debugging purposes
                                                Log.d(
                                                    "JSON Parse Error",
                                                    "Response String that caused the error: $jsonString"
                                                )

                                                null
                                            }

                                        if (responseData != null) {
                                            // A body counts as success unless both error and
                                            // status are present. For example, a body with a
                                            // status but no error still goes to onSuccess.
                                            if (responseData.error == null || responseData.status == null) {
                                                // normal and expected response
                                                val gson = Gson()

                                                val responseType =
                                                    object : TypeToken<HopperCommonMessageResponse>() {}.type
                                                println(responseType)
                                                // The same text is parsed a second time for the
                                                // success value instead of reusing responseData.
                                                onSuccess(
                                                    gson.fromJson(
                                                        jsonString,
                                                        responseType
                                                    )
                                                )
                                            } else {
                                                // error response
                                                if (responseData.status != null && responseData.status == 402) {
                                                    // Status 402 in the body also calls
                                                    // sendDeviceUnauthorized on the request before the
                                                    // failure is reported.
                                                    request.sendDeviceUnauthorized()
                                                }

                                                Log.d(
                                                    "HOPPER ERROR : ",
                                                    responseData.message ?: "No error message"
                                                )

                                                // error and status are non-null on this branch, so
                                                // only code can fall back to 0.
                                                val httpErrorInstance =
                                                    HopperAPIError(
                                                        responseData.error ?: 0,
                                                        responseData.message,
                                                        responseData.status ?: 0,
                                                        responseData.code ?: 0
                                                    )
                                                // The kind is forced to UNKOWN_ERROR whatever values
                                                // the body carried.
                                                httpErrorInstance.error =
                                                    HopperError.UNKOWN_ERROR

                                                onFail(httpErrorInstance)
                                            }
                                        } else {
                                            // Reached when the first parse gave null, either from
                                            // a caught parse exception or from input that Gson
                                            // maps to null, such as an empty string. The text is
                                            // parsed again; if that throws, the outer catch
                                            // handles it.
                                            val gson = Gson()

                                            val responseType =
                                                object : TypeToken<HopperCommonMessageResponse>() {}.type
                                            println(responseType)
                                            onSuccess(
                                                gson.fromJson(
                                                    jsonString,
                                                    responseType
                                                )
                                            )
                                        }
                                    } else {
                                        if (response.code == 402) {
                                            request.sendDeviceUnauthorized()
                                        }
                                        // handle success with error response
                                        val gson = Gson()
                                        val parsedErrorResponse = gson.fromJson(
                                            response.body!!.string(),
                                            HopperAPIError::class.java
                                        )
                                        onFail(parsedErrorResponse!!)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // If a callback has already run, the exception came from within or
                            // after it. It is logged and not reported to onFail again.
                            if (delivered) {
                                Log.e("HOPPER ERROR : ", "Callback failed: " + e.message)
                                return@checkAuthentication
                            }
                            // show unkown error
                            val httpErrorInstance =
                                HopperAPIError(0, "Unkown response error occured", 0, null)
                            // Any exception during the retry before a callback, including network
                            // failures, is reported as UNKOWN_ERROR with code 0.
                            httpErrorInstance.error = HopperError.UNKOWN_ERROR
                            onFail(httpErrorInstance)
                        }
                    },
                    onFail
                )
            }

            else -> onFail(error)
        }



    }
}
