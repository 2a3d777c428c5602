/*
 * Runs one request on the calling thread. It adds auth headers from the current session, builds
 * the URL and call through HopperAPIRequest, executes it with the request's client, and maps the
 * response to onSuccess or onFail. HTTP failures become a HopperAPIError that carries the status
 * code. 2xx bodies are parsed with Gson into HopperCommonMessageResponse and split on its error
 * and status fields. DownloadItemErrorHandler repeats these same steps for its retry, so a change
 * here usually needs the same change there.
 */
package unnamed

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import kotlin.io.use

/**
 * Takes onFail before onSuccess, which is the reverse of the order in DownloadItemErrorHandler's
 * constructor. Invoked with no arguments, so it can be passed anywhere a plain action is expected.
 */
class DownloadItemRequest(
    private val request: HopperAPIRequest<Any>,
    private val onFail: (HopperAPIError) -> Unit,
    private val onSuccess: (HopperCommonMessageResponse) -> Unit
) : () -> Unit {
    override fun invoke() {
        // A missing session or token stops the call before any header or network work.
        val token = HopperAPISessionManager.shared.session?.accessToken

        if (token == null) {
            request.handleError(onFail, HopperError.MISSING_ACCESS_TOKEN)
            return
        }

        // Uses the same header scheme as the retry: a bearer Authorization header on V2, and
        // access-token otherwise.
        if (request.isV2Api) {
            request.addHeader("Auth-Type", "oauth")
            request.addHeader("Authorization", "Bearer $token")
        } else {
            request.addHeader("access-token", token)
        }


        // The wrappers below set delivered before forwarding. If a callback throws, the catch then
        // logs the exception instead of calling onFail a second time.
        var delivered = false
        val onFail: (HopperAPIError) -> Unit = { delivered = true; this.onFail(it) }
        val onSuccess: (HopperCommonMessageResponse) -> Unit = { delivered = true; this.onSuccess(it) }
        try {
            // create url
            val url = request.createUrl()
            // An empty URL ends the call with MISSING_URL before any request is built.
            if (url == "") {
                request.handleError(onFail, HopperError.MISSING_URL)
                return
            }

            // make request
            val r = request.generateRequest(url)


            // execute the call and close the response afterwards
            request.client.newCall(r).execute().use { response ->


                if (!response.isSuccessful) {
                    // the body can only be read once
                    val rawResponseBody = response.body?.string()
                    if (HopperAPIConfigurationManager.shared.config.debugModeEnabled == true) {
                        print("API ERROR RESPONSE :" + (rawResponseBody ?: "No response"))
                    }

                    val errorCode = response.code
                    val errorResponseBody = rawResponseBody ?: "No response"

                    // For example, a 401 response with no body gives HopperAPIError(401, "No
                    // response", 0, null).
                    val httpErrorInstance =
                        HopperAPIError(
                            errorCode,
                            errorResponseBody,
                            0,
                            null
                        )
                    onFail(httpErrorInstance)
                } else {
                    // handle success
                    if (HopperAPIConfigurationManager.shared.config.debugModeEnabled == true) {
                        print("API RESPONSE :" + response.body)
                    }


                    // handle other responses
                    if (response.code in 200..299) {
                        // Read once here; both parses below use this string.
                        val jsonString = response.body!!.string()

                        // Parse exceptions are caught locally and become null, which leads to the
                        // re-parse branch, not to the outer catch.
                        val responseData: HopperCommonMessageResponse? =
                            try {
                                val gson = Gson()

                                val responseType =
                                    object : TypeToken<HopperCommonMessageResponse>() {}.type
                                println(responseType)
                                gson.fromJson(jsonString, responseType)
                            } catch (e: JsonParseException) {
                                // JSON parsing error handling
                                Log.e("JSON Parse Error", "Error parsing JSON: ${e.message}")

                                // Optional: Print the stack trace for more detailed information
                                e.printStackTrace()

                                // Optional: Log the raw JSON string for debugging purposes
                                Log.d("JSON Parse Error", "Response String that caused the error: $jsonString")

                                null
                            }

                        if (responseData != null) {
                            // Success unless both error and status are set in the body. For
                            // example, status without error still goes to onSuccess.
                            if (responseData.error == null || responseData.status == null) {
                                // normal and expected response
                                val gson = Gson()

                                val responseType = object : TypeToken<HopperCommonMessageResponse>() {}.type
                                println(responseType)
                                onSuccess(gson.fromJson(jsonString, responseType))
                            } else {
                                // error response
                                if (responseData.status != null && responseData.status == 402) {
                                    request.sendDeviceUnauthorized()
                                }

                                Log.d("HOPPER ERROR : ", responseData.message ?: "No error message")

                                // error and status are both non-null here, so only code can
                                // default to 0. The kind is then overwritten with UNKOWN_ERROR.
                                val httpErrorInstance =
                                    HopperAPIError(responseData.error?: 0, responseData.message, responseData.status?: 0, responseData.code?: 0)
                                httpErrorInstance.error = HopperError.UNKOWN_ERROR

                                onFail(httpErrorInstance)
                            }
                        } else {
                            // Reached when the first parse returned null. The text is parsed
                            // again, and if that throws, the outer catch reports UNKOWN_ERROR
                            // unless a callback already ran.
                            val gson = Gson()

                            val responseType = object : TypeToken<HopperCommonMessageResponse>() {}.type
                            println(responseType)
                            onSuccess(gson.fromJson(jsonString, responseType))
                        }
                    } else {
                        if (response.code == 402) {
                            request.sendDeviceUnauthorized()
                        }
                        // handle success with error response
                        val gson = Gson()
                        val parsedErrorResponse = gson.fromJson(response.body!!.string(), HopperAPIError::class.java)
                        onFail(parsedErrorResponse!!)
                    }
                }
            }
        } catch (e: Exception) {
            // A callback already ran, so the exception came from within or after it and is only
            // logged.
            if (delivered) {
                Log.e("HOPPER ERROR : ", "Callback failed: " + e.message)
                return
            }
            // show unkown error
            val httpErrorInstance = HopperAPIError(0, "Unkown response error occured", 0, null)
            // Any exception before a callback, including network I/O failures, is reported as
            // UNKOWN_ERROR with code 0.
            httpErrorInstance.error = HopperError.UNKOWN_ERROR
            onFail(httpErrorInstance)
        }
    }
}
