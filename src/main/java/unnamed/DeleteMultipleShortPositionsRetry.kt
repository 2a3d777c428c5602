package unnamed

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParseException
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import okhttp3.Response

class DeleteMultipleShortPositionsRetry<T>(
    private val request: HopperAPIRequest<T>,
    private val onFail: (HopperAPIError) -> Unit,
    private val onSuccess: (T) -> Unit
) : () -> Unit {
    /**
     * Repeats the request flow after checkAuthentication. The token is read from the session at
     * call time, so a refreshed token is the one sent.
     */
    override operator fun invoke() {
        // Get access token - proceed only if token is available
        val session = HopperAPISessionManager.shared.session;
        val accessToken = session?.accessToken;
        // A session without a token fails through handleError before any header is added or
        // request made.
        if (accessToken == null) {
            // No access token available, trigger error and return
            request.handleError(onFail, HopperError.MISSING_ACCESS_TOKEN);
            return;
        }

        // V2 endpoints get an OAuth bearer header plus Auth-Type. Others get the raw token in
        // access-token.
        if (request.isV2Api()) {
            // Add OAuth bearer token to request headers
            request.addHeader("Auth-Type", "oauth");
            request.addHeader("Authorization", "Bearer ${accessToken}");
        } else {
            // Add 'access-token' to request headers
            request.addHeader("access-token", accessToken);
        }

        var delivered = false
        val onFail: (HopperAPIError) -> Unit = { delivered = true; this.onFail(it) }
        val onSuccess: (T) -> Unit = { delivered = true; this.onSuccess(it) }
        try {
            // Try to create request url - proceed only if URL is available
            val url: String = request.createUrl();

            // An empty URL fails here without a network call.
            if (url.isEmpty()) {
                // No URL available, trigger error and return
                request.handleError(onFail, HopperError.MISSING_URL);
                return;
            }
            // Create a new request instance
            val okRequest = request.generateRequest(url);

            // Make the request and await response
            val response: Response = request.client.newCall(okRequest).execute()
            // use closes the response whether the branches return normally or throw.
            response.use {
                // Handle response

                if (response.isSuccessful) {
                    // Response is successful

           // DEBUG
            if (HopperAPIConfigurationManager.shared.config.debugModeEnabled) {
                // Prints the ResponseBody object rather than its content, leaving the stream
                // unread.
                print("API RESPONSE :" + response.body)
            }
                    // Proceed with response parsing
                    if (response.code >= 200 && response.code < 300) {
                        // Parse response body to expected data type
                        val result : T;
                        // Kept as a string because the body can be consumed only once and is
                        // decoded twice.
                        val stringBody = response.body!!.string()

                        // Check if response includes common error fields
                        // Attempt to parse the string into HopperCommonMessageResponse
                        val commonMessageResponse: HopperCommonMessageResponse? = try {
                            // A named TypeToken subclass supplies HopperCommonMessageResponse as
                            // the target type.
                            val hopperCommonMessageResponseToken =
                                    DeleteMultipleShortPositionsRetryCheckType().getType()
                            println(hopperCommonMessageResponseToken)
                            // Malformed JSON is logged and becomes null, which falls through to
                            // the success decode instead of failing.
                            Gson().fromJson<HopperCommonMessageResponse>(stringBody, hopperCommonMessageResponseToken)
                        } catch (e: JsonParseException) {
                            // Handle the error
                            Log.e("JSON Parse Error", "Error parsing JSON: ${e.message}")
                            e.printStackTrace()
                            Log.d("JSON Parse Error", "Response String that caused the error: $stringBody")
                            null
                        }

                        // error and status both present means the server reported a failure inside
                        // a 2xx reply. Status 402 also flags the device.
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

                                // Absent fields default to 0, and the error is then forced to
                                // UNKOWN_ERROR, a code the error handler does not retry.
                                val commonError = HopperAPIError(
                                    commonMessageResponse.error ?: 0,
                                    commonMessageResponse.message,
                                    commonMessageResponse.status ?: 0,
                                    commonMessageResponse.code ?: 0
                                )
                                // Set the error to unknown
                                commonError.error = HopperError.UNKOWN_ERROR;
                                // Trigger fail callback
                                onFail(commonError);
                            } else {
                            // Map the result to the expected response type
                            val requestToken = DeleteMultipleShortPositionsRetrySuccessType().getType();
                            println(requestToken)

                            result = Gson().fromJson<T>(stringBody, requestToken);
                            // Trigger success callback
                            onSuccess(result);
                        }
                    } else {
                        // Map the result to the expected response type
                        val requestToken = DeleteMultipleShortPositionsRetryFallbackType().getType();
                        println(requestToken)

                        // Runs when the first decode failed or yielded null. A repeated parse
                        // failure throws into the catch below.
                        result = Gson().fromJson<T>(stringBody, requestToken);
                        // Trigger success callback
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

                            // Non-2xx replies carry the HTTP code and the raw body, or "No
                            // response" when the body is missing.
                            val commonError = HopperAPIError(
                                response.code,
                                errorBody ?: "No response",
                                0,
                                null
                            )
                            // Trigger fail callback
                            onFail(commonError);
                }
            }
        } catch(error: Exception) {
            if (delivered) {
                Log.e("HOPPER ERROR : ", "Callback failed: " + error.message)
                return
            }
            // Handle any other errors
            val commonError = HopperAPIError(
                0,
                "Unkown response error occured",
                0,
                null
            )

            // Every exception from the try before a callback collapses into one generic error, and
            // the original exception is not passed on.
            commonError.error = HopperError.UNKOWN_ERROR;
            onFail(commonError);
        }
    }
}
