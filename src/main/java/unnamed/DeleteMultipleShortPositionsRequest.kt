package unnamed

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import okhttp3.Response

// Request class
class DeleteMultipleShortPositionsRequest<T>(
    private val request: HopperAPIRequest<T>,
    private val onFail: (HopperAPIError) -> Unit,
    private val onSuccess: (T) -> Unit
) : () -> Unit {
    /**
     * Runs the whole call on the calling thread: execute() blocks until the server answers. Each
     * path ends by calling onFail or onSuccess.
     */
    override operator fun invoke() {
        // Get access token - proceed only if token is available
        val session = HopperAPISessionManager.shared.session
        val accessToken = session?.accessToken
        // Without a token nothing is sent, and the error is reported through handleError.
        if (accessToken == null) {
            // No access token available, trigger error and return
            request.handleError(onFail, HopperError.MISSING_ACCESS_TOKEN)
            return
        }

        // V2 endpoints take the token as an OAuth bearer header marked by Auth-Type. Older ones
        // read it from a plain access-token header.
        if (request.isV2Api()) {
            // Add OAuth bearer token to request headers
            request.addHeader("Auth-Type","oauth");
            request.addHeader("Authorization","Bearer ${accessToken}");
        } else {
            // Add 'access-token' to request headers
            request.addHeader("access-token", accessToken);
        }

        var delivered = false
        val onFail: (HopperAPIError) -> Unit = { delivered = true; this.onFail(it) }
        try {
            // Try to create request url - proceed only if URL is available
            val url = request.createUrl()
            // An empty URL stops here, before any network call is made.
            if (url == "") {
                // No URL available, trigger error and return
                request.handleError(onFail, HopperError.MISSING_URL)
                return
            }

            val okRequest = request.generateRequest(url);

            // Make the request and await response
            val response: Response = request.client.newCall(okRequest).execute()
            // use closes the response on every path, including when parsing throws.
            response.use {
                // Handle response

                if (response.isSuccessful) {
                    // Response is successful

                    // DEBUG
                    if (HopperAPIConfigurationManager.shared.config.debugModeEnabled) {
                        // This prints the body object, not its text, so the stream is still unread
                        // for the parse below.
                        print("API RESPONSE :" + response.body)
                    }
                    // Proceed with response parsing
                    if (response.code >= 200 && response.code < 300) {
                        // Parse response body to expected data type
                        val result: T
                        // The body stream can be read only once, so its text is kept and parsed
                        // twice: first as a common message, then as the result.
                        val stringBody = response.body!!.string()

                        // A JsonParseException here is logged and becomes null, which sends the
                        // body down the success path instead of failing.
                        val commonMessageResponse: HopperCommonMessageResponse? = try {
                            val hopperCommonMessageResponseToken = object : TypeToken<HopperCommonMessageResponse?>() {}.type
                            println(hopperCommonMessageResponseToken)
                            Gson().fromJson(stringBody, hopperCommonMessageResponseToken)
                        } catch (e: JsonParseException) {
                            Log.e("JSON Parse Error", "Error parsing JSON: ${e.message}")
                            e.printStackTrace()
                            Log.d("JSON Parse Error", "Response String that caused the error: $stringBody")
                            null
                        }

                        // A body with both error and status set counts as a failure even under a
                        // 2xx code. Status 402 also reports the device before onFail.
                        if (commonMessageResponse != null) {
                            // Check if "error" val is set to a value and "status" val is not null
                            if (commonMessageResponse.error != null && commonMessageResponse.status != null) {
                                // Check for specific status code if they exist
                                if (commonMessageResponse.status == 402) {
                                    // Report device as unauthorized
                                    request.sendDeviceUnauthorized();
                                }
                                // Log error message of the common response
                                Log.d("HOPPER ERROR : ", commonMessageResponse.message ?: "No error message")

                                // Missing error, status or code fields become 0. The error field
                                // is then overwritten with UNKOWN_ERROR, which
                                // DeleteMultipleShortPositionsErrorHandler does not retry.
                                val commonError = HopperAPIError(
                                    commonMessageResponse.error ?: 0,
                                    commonMessageResponse.message,
                                    commonMessageResponse.status ?: 0,
                                    commonMessageResponse.code ?: 0
                                )
                                // Set the error to unknown
                                commonError.error = HopperError.UNKOWN_ERROR;
                                // Trigger fail callback
                                onFail(commonError)
                            } else {
                                // Map the result to the expected response type
                                val requestToken = object : TypeToken<HopperCommonMessageResponse?>() {}.type
                                println(requestToken)
                                result = Gson().fromJson(stringBody, requestToken);
                                // Trigger success callback
                                delivered = true
                                onSuccess(result);
                            }
                        } else {
                            // Map the result to the expected response type
                            val requestToken = object : TypeToken<HopperCommonMessageResponse?>() {}.type
                            println(requestToken)

                            // Reached when the first parse failed or gave null, for example on an
                            // empty body. A failed parse throws again here and ends in the outer
                            // catch.
                            result = Gson().fromJson(stringBody, requestToken);
                            // Trigger success callback
                            delivered = true
                            onSuccess(result);
                        }
                    } else {
                            // If response code is 402 - report device as unauthorized
                            if (response.code == 402) {
                                request.sendDeviceUnauthorized();
                            }
                            // Response was not successful, trigger fail callback
                            var error = Gson().fromJson<HopperAPIError>(response.body!!.string(), HopperAPIError::class.java)!!;
                            onFail(error);
                        }
                    } else {
                        // Response is not successful
                        // The body can only be read once
                        val errorBody = response.body?.string()
                        // DEBUG
                        if (HopperAPIConfigurationManager.shared.config.debugModeEnabled) {
                            print("API ERROR RESPONSE :" + errorBody)
                        }
                    // The HTTP status and the raw body text make up the error. With no body the
                    // message is "No response".
                    onFail(HopperAPIError(
                        response.code,
                        errorBody ?: "No response",
                        0,
                        null
                    ))
                    }
                }
            } catch (error: Exception) {
                Log.e("HOPPER ERROR : ", "Request failed", error)
                // Once a callback has run, onFail is not called as well.
                if (delivered) {
                    return
                }
                // Handle any other errors
                val commonError = HopperAPIError(
                    0,
                    "Unkown response error occured",
                    0,
                    null
                )

                // Any other exception in the try ends here with a generic message; the cause is
                // logged above. This includes a network failure or a null body.
                commonError.error = HopperError.UNKOWN_ERROR;
                onFail(commonError)
            }
        }
    }
