/*
 * Performs the change-email call synchronously and reports its outcome through onSuccess or
 * onFail. invoke attaches the session's access token and sends the request built by
 * HopperAPIRequest. handleResponse then sorts the reply: HTTP failures and 2xx bodies carrying
 * both error and status go to onFail, and other 2xx bodies are parsed into
 * HopperCommonMessageResponse for onSuccess. Both methods share callbackFired, so the catch in
 * invoke reports an unknown error only when no callback was reached.
 */
package unnamed

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParseException
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import okhttp3.Response

internal class ChangeEmailRequest(private val request : HopperAPIRequest<Any> , private val onFail: (HopperAPIError) -> Unit, private val onSuccess: (Any?) -> Unit) : Function0<Unit> {
    /**
     * Reset at the start of each invoke so an instance can run again, and set just before each
     * callback.
     */
    private var callbackFired = false

    override fun invoke() {
        callbackFired = false
        val session = HopperAPISessionManager.shared.session
        val accessToken = session?.accessToken
        // Without a session token nothing is sent; the failure is reported through
        // request.handleError.
        if(accessToken == null){
            request.handleError(onFail, HopperError.MISSING_ACCESS_TOKEN)
            return
        }
        // V2 endpoints take an OAuth bearer token; the others take the raw token in an
        // access-token header.
        if(request.isV2Api()){
            request.addHeader("Auth-Type","oauth")
            request.addHeader("Authorization","Bearer $accessToken")
        }else {
            request.addHeader("access-token", accessToken)
        }

        try {
            val urlString = request.createUrl()
            // An empty result from createUrl is treated as a missing URL, and the request is never
            // sent.
            if (urlString == ""){
                request.handleError(onFail, HopperError.MISSING_URL)
                return
            }
                // execute blocks until the reply arrives, so invoke cannot run on Android's main
                // thread; use closes the response once handleResponse returns or throws.
                request.client.newCall(request.generateRequest(urlString)).execute().use { response ->
                    handleResponse(response)
                }
        } catch (e: Exception) {
            // Network failures and exceptions thrown while handling end here as a generic error;
            // an exception from a callback is logged without calling onFail a second time.
            Log.e("ChangeEmailRequest", "Request failed", e)
            if (!callbackFired) {
                reportUnknownError()
            }
        }
    }

    private fun handleResponse(response: Response) {
        if (!response.isSuccessful){
            // An OkHttp body can be read only once, so it is kept in errorBody for both the log
            // and the error; the error carries the HTTP code, and no category is set here.
            val errorBody = response.body?.string()
            if(HopperAPIConfigurationManager.shared.config.debugModeEnabled) {
                print("API ERROR RESPONSE :" + errorBody)
            }
            /*Error response*/
            val error = HopperAPIError(response.code,errorBody ?: "No response",0,null)
            callbackFired = true
            onFail(error)
            return
        }else{
            if (HopperAPIConfigurationManager.shared.config.debugModeEnabled) {
                print("API RESPONSE :" + response.body)
            }
        }

        /*success, error is in response body*/
        if(response.code in 200..299){
            val jsonResponse = response.body!!.string()
            var userReadableResponseBody: HopperCommonMessageResponse? = null

            // Malformed JSON is only logged here and leaves userReadableResponseBody null; the
            // fallback branch then parses the same text again, and that exception reaches the
            // catch in invoke as an unknown error. An empty body makes Gson return null, so
            // onSuccess receives null.
            try {
                val gson = Gson()

                val type = ChangeEmailRequestCheckType().type
                println(type)

                // Convert JSON string to data class object
                userReadableResponseBody = gson.fromJson(jsonResponse, type)

            } catch (e: JsonParseException) {
                Log.e("JSON Parse Error", "Error parsing JSON: ${e.message}")
                e.printStackTrace()

                // Handle the error gracefully
                Log.d("JSON Parse Error", "Response String that caused the error: $jsonResponse")
            }

            if (userReadableResponseBody != null) {
                // Both fields must be present for a 2xx body to count as a failure: one with error
                // set and status 402 fails and also calls sendDeviceUnauthorized, while one with
                // only error set reaches onSuccess.
                if(userReadableResponseBody.error != null && userReadableResponseBody.status != null) {
                    if (userReadableResponseBody.status == 402){
                        request.sendDeviceUnauthorized()
                    }
                    Log.d("HOPPER ERROR : ", userReadableResponseBody.message ?: "No error message")
                    // code falls back to 0, and the category is always UNKOWN_ERROR, which
                    // ChangeEmailErrorHandler passes to onFail rather than retrying.
                    val error = HopperAPIError(userReadableResponseBody.error ?: 0,userReadableResponseBody.message,userReadableResponseBody.status ?: 0, userReadableResponseBody.code ?: 0)
                    error.error = HopperError.UNKOWN_ERROR
                    callbackFired = true
                    onFail(error)
                } else {
                    val gson = Gson()
                    val type = ChangeEmailRequestSuccessType().type
                    println(type)

                    // Convert JSON string to data class object
                    val result = gson.fromJson<HopperCommonMessageResponse>(jsonResponse, type)
                    callbackFired = true
                    onSuccess(result)
                }
            }else {
                val gson = Gson()
                val type = ChangeEmailRequestFallbackType().type
                println(type)

                // Convert JSON string to data class object
                val result = gson.fromJson<HopperCommonMessageResponse>(jsonResponse, type)
                callbackFired = true
                onSuccess(result)
            }
        }else{
            if(response.code == 402){
                request.sendDeviceUnauthorized()
            }
            /*Error response*/
            val gson = Gson()
            val error = gson.fromJson(response.body!!.string(), HopperAPIError::class.java)
            callbackFired = true
            onFail(error)
        }
    }

    /**
     * Only reached from the catch in invoke, for failures that happen before any callback is
     * entered.
     */
    private fun reportUnknownError(){
        val error = HopperAPIError(0,"Unkown response error occured",0,null)
        error.error = HopperError.UNKOWN_ERROR
        onFail(error)
    }
}
