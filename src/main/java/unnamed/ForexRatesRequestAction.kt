/*
 * Sends the forex rates request with the current session token and routes the result to onSuccess
 * or onFail. Invoking it attaches auth headers chosen by isV2Api, builds the URL, executes the
 * call synchronously and reads the body once. Non-2xx statuses fail with the body text. A 2xx body
 * is checked for an error envelope carrying error and status before it is parsed as
 * HopperAPIGetExchangeForexRatesResponse. The steps match the retry inside ForexRatesErrorHandler.
 */
package unnamed

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

class ForexRatesRequestAction(
    private val request: HopperAPIRequest<Any>,
    private val onFail: (HopperAPIError) -> Unit,
    private val onSuccess: (Any) -> Unit
) : ()->Unit {
    override fun invoke(){
        // The token is read at invocation time; with no session or token, handleError gets the
        // unwrapped onFail and no request is made.
        val accessToken: String? = HopperAPISessionManager.getShared().session?.accessToken;
        if (accessToken == null) {
            this.request.handleError(this.onFail, HopperError.MISSING_ACCESS_TOKEN);
            return;
        }
        // V2 and older APIs expect different auth headers carrying the same token.
        if (this.request.isV2Api) {
            this.request.addHeader("Auth-Type", "oauth");
            this.request.addHeader(
                "Authorization",
                "Bearer ${accessToken}"
            );
        } else {
            this.request.addHeader("access-token", accessToken);
        }
        // Wrapping both callbacks lets the catch tell an exception thrown by a caller's callback
        // (delivered true, only logged) from one raised while sending or parsing (delivered false,
        // reported once).
        var delivered = false
        val onFail: (HopperAPIError) -> Unit = { delivered = true; this.onFail(it) }
        val onSuccess: (Any) -> Unit = { delivered = true; this.onSuccess(it) }
        try {
            // Creating the URL
            val finalUrl: String = this.request.createUrl();
            if (finalUrl == "") {
                this.request.handleError(onFail, HopperError.MISSING_URL);
                return;
            }
            // Blocking call: execute() waits for the response on the calling thread.
            val response = this.request.client.newCall(this.request.generateRequest(finalUrl)).execute();
            response.use {
                // An HTTP failure carries the status code and the raw body text, or "No response"
                // when the body is absent.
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

                        // Parsing as the envelope first lets a 2xx response still report an error;
                        // a JsonParseException is logged and treated as no envelope.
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
                                // Status 402 inside a 2xx body also triggers the
                                // device-unauthorized notice.
                                if (responseObject.status != null && responseObject.status == 402) {
                                    // Action to take when the device is unauthorized
                                    this.request.sendDeviceUnauthorized()
                                }
                                Log.d("HOPPER ERROR : ", responseObject.message ?: "No error message")
                                // Example: {"error":3,"status":400} with no message or code gives
                                // HopperAPIError(3, null, 400, 0).
                                val error = HopperAPIError(
                                    responseObject.error ?: 0,
                                    responseObject.message,
                                    responseObject.status ?: 0,
                                    responseObject.code ?: 0
                                )
                                // The error tag is forced to UNKOWN_ERROR whatever the payload
                                // holds.
                                error.error = HopperError.UNKOWN_ERROR
                                onFail(error)
                            }
                            else{
                                val type2 = object : TypeToken<HopperAPIGetExchangeForexRatesResponse>() {}.type;
                                println(type2)
                                val result: HopperAPIGetExchangeForexRatesResponse = Gson().fromJson(resultString, type2)
                                onSuccess(result);
                            }
                        }else{
                            // Same parse as the branch above, reached when the envelope parse
                            // failed.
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
            if (delivered) {
                Log.e("HOPPER ERROR : ", "Callback failed: " + exception.message)
                return
            }
            // Failures before any callback ran, such as IO errors, end here and go to the
            // constructor's onFail directly.
            val error = HopperAPIError(0, "Unkown response error occured", 0, null);
            error.error = HopperError.UNKOWN_ERROR
            this.onFail(error)
        }
    }
}
