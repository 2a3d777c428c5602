/*
 * Retries a failed forex rates request after re-authenticating, for authentication-related errors
 * only. On such an error it asks the shared session manager to check authentication. In the
 * callback it reattaches the session token as headers, executes the request again and sorts the
 * response into HTTP error, error envelope or forex rates payload. Results of the retry go to the
 * constructor's onSuccess and onFail, not back through this handler, and every other error is
 * forwarded to onFail unchanged.
 */
package unnamed

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

/**
 * Passed as an error callback, it holds the request to retry and the caller's two outcome
 * callbacks.
 */
class ForexRatesErrorHandler(
    private val request: HopperAPIRequest<Any>,
    private val onSuccess: (Any) -> Unit,
    private val onFail: (HopperAPIError) -> Unit
) : (HopperAPIError) -> Unit {
    override fun invoke(error: HopperAPIError) {

        // Only these three errors start a re-authentication; all others fall to the else branch.
        when (error.error) {
            HopperError.API_INVALID_SCOPES,
            HopperError.API_INVALID_TOKEN,
            HopperError.SCOPES_MISSING -> {
                // The retry lambda is the first argument and this.onFail the second; the token is
                // read inside the lambda, after the check.
                HopperAPISessionManager.getShared().checkAuthentication({
                    val accessToken: String? = HopperAPISessionManager.getShared().session?.accessToken;
                    if (accessToken == null) {
                        this.request.handleError(this.onFail, HopperError.MISSING_ACCESS_TOKEN);
                        return@checkAuthentication;
                    }

                    // V2 endpoints get an OAuth bearer pair, older ones a single access-token
                    // header.
                    if (this.request.isV2Api) {
                        this.request.addHeader("Auth-Type", "oauth");
                        this.request.addHeader(
                            "Authorization",
                            "Bearer ${accessToken}"
                        );
                    } else {
                        this.request.addHeader("access-token", accessToken);
                    }
                    // delivered tells the catch whether the exception came from inside a caller's
                    // callback, where a second onFail would give two outcomes, or from the request
                    // itself.
                    var delivered = false
                    val onFail: (HopperAPIError) -> Unit = { delivered = true; this.onFail(it) }
                    val onSuccess: (Any) -> Unit = { delivered = true; this.onSuccess(it) }
                    try {
                        // Creating the URL
                        val finalUrl: String = this.request.createUrl();
                        // handleError gets the wrapped onFail, so delivered turns true if it calls
                        // it.
                        if (finalUrl == "") {
                            this.request.handleError(onFail, HopperError.MISSING_URL);
                            return@checkAuthentication;
                        }
                        // execute() blocks the current thread; use closes the response on every
                        // path.
                        val response = this.request.client.newCall(this.request.generateRequest(finalUrl)).execute();
                        response.use {
                            if (!response.isSuccessful) {
                                // Error response handling; the body can only be read once
                                val errorBody: String? = response.body?.string();
                                if (HopperAPIConfigurationManager.getShared().getConfig().getDebugModeEnabled()) {
                                    print("API ERROR RESPONSE :" + errorBody);
                                }

                                onFail(HopperAPIError(response.code, errorBody ?: "No response", 0, null));
                            } else {
                                if (HopperAPIConfigurationManager.getShared().getConfig().getDebugModeEnabled()) {
                                    print("API RESPONSE :" + response.body);
                                }
                                if (response.code in 200..299) {
                                    // Success response handling
                                    val resultString: String = response.body!!.string();

                                    val type = object : TypeToken<HopperCommonMessageResponse>() {}.type;
                                    println(type)

                                    // Malformed JSON here is only logged; null sends the body on
                                    // to the forex parse below.
                                    val responseObject: HopperCommonMessageResponse? = try {
                                        Gson().fromJson(resultString, type)
                                    } catch (e: JsonParseException) {
                                        Log.e("JSON Parse Error", "Error parsing JSON: ${e.message}")
                                        e.printStackTrace()
                                        Log.d("JSON Parse Error", "Response String that caused the error: $resultString")
                                        null
                                    }

                                    if (responseObject != null) {
                                        // Check if the required properties are not null
                                        if(responseObject.error != null && responseObject.status != null){
                                            if (responseObject.status != null && responseObject.status == 402) {
                                                // Action to take when the device is unauthorized
                                                this.request.sendDeviceUnauthorized()
                                            }
                                            Log.d("HOPPER ERROR : ", responseObject.message ?: "No error message")
                                            // Missing fields become 0:
                                            // {"error":5,"status":402,"message":"x"} first calls
                                            // sendDeviceUnauthorized, then fails with
                                            // HopperAPIError(5, "x", 402, 0) tagged UNKOWN_ERROR.
                                            val error = HopperAPIError(responseObject.error ?: 0, responseObject.message, responseObject.status ?: 0, responseObject.code ?: 0)
                                            error.error = HopperError.UNKOWN_ERROR
                                            onFail(error)
                                        }
                                        else{
                                            // An envelope without both error and status counts as
                                            // a normal payload, so the same string is parsed again
                                            // as forex rates.
                                            val type2 = object : TypeToken<HopperAPIGetExchangeForexRatesResponse>() {}.type;
                                            println(type2)
                                            val result: HopperAPIGetExchangeForexRatesResponse = Gson().fromJson(resultString, type2)
                                            onSuccess(result);
                                        }
                                    }else{
                                        // If this parse throws as well, delivered is still false
                                        // and the catch reports UNKOWN_ERROR.
                                        val type2 = object : TypeToken<HopperAPIGetExchangeForexRatesResponse>() {}.type;
                                        println(type2)
                                        val result: HopperAPIGetExchangeForexRatesResponse = Gson().fromJson(resultString, type2)
                                        onSuccess(result);
                                    }

                                } else {
                                    // Error response handling
                                    if (response.code == 402) {
                                        // Action to take when the device is unauthorized
                                        this.request.sendDeviceUnauthorized()
                                    }

                                    val error: HopperAPIError = Gson().fromJson(response.body!!.string(), HopperAPIError::class.java);
                                    onFail(error);
                                }
                            }
                        }
                    } catch (exception: Exception) {
                        // Only logged, so the caller never sees both a success and a failure.
                        if (delivered) {
                            Log.e("HOPPER ERROR : ", "Callback failed: " + exception.message)
                            return@checkAuthentication
                        }
                        // Network errors, a null body or a failed parse before delivery end as
                        // this generic error, sent to the unwrapped onFail.
                        val error = HopperAPIError(0, "Unkown response error occured", 0, null);
                        error.error = HopperError.UNKOWN_ERROR
                        this.onFail(error)
                    }
                }, this.onFail);
            }
            else -> {
                // Forwarded without a retry or extra headers.
                this.onFail(error);
            }
        }
    }
}
