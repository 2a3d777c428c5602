/*
 * Sends the change-email request again after a token error: ChangeEmailErrorHandler builds an
 * instance from the original request and callbacks and passes it to
 * HopperAPISessionManager.checkAuthentication. Reply handling follows the same rules as
 * ChangeEmailRequest, with its own type tokens. Its failures go directly to onFail, so no further
 * retry starts from here.
 */
package unnamed

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParseException
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import okhttp3.Response

internal class ChangeEmailRetry(private val request : HopperAPIRequest<Any> , private val onFail: (HopperAPIError) -> Unit, private val onSuccess: (Any?) -> Unit) : Function0<Unit> {
    /**
     * Marks that onSuccess or onFail has been entered, so an exception from inside a callback is
     * not reported a second time; cleared on each invoke.
     */
    private var callbackStarted = false

    override fun invoke() {
        callbackStarted = false
        // The token is read from the session at call time, so a token stored there since the first
        // attempt is the one sent.
        val session = HopperAPISessionManager.shared.session
        val accessToken = session?.accessToken
        if(accessToken == null){
            request.handleError(onFail, HopperError.MISSING_ACCESS_TOKEN)
            return
        }
        // Header choice matches the first attempt: a bearer token plus Auth-Type for V2 endpoints,
        // the access-token header otherwise.
        if(request.isV2Api()){
            request.addHeader("Auth-Type","oauth")
            request.addHeader("Authorization","Bearer $accessToken")
        }else {
            request.addHeader("access-token", accessToken)
        }

        try {
            val urlString = request.createUrl()
            if (urlString == ""){
                request.handleError(onFail, HopperError.MISSING_URL)
                return
            }
                // The reply is handled on the calling thread, and use closes the response even
                // when handleResponse throws.
                request.client.newCall(request.generateRequest(urlString)).execute().use { response ->
                    handleResponse(response)
                }
        } catch (e: Exception) {
            // Network and parsing exceptions end here as a generic error; callback exceptions are only logged.
            Log.e("HOPPER ERROR : ", "Change email retry failed", e)
            if (!callbackStarted) {
                reportUnknownError()
            }
        }
    }

    private fun handleResponse(response: Response) {
        if (!response.isSuccessful){
            // Read once into errorBody because an OkHttp body cannot be consumed twice; for
            // example, a 500 reply with no body object gives an error with code 500 and message
            // "No response".
            val errorBody = response.body?.string()
            if(HopperAPIConfigurationManager.shared.config.debugModeEnabled) {
                print("API ERROR RESPONSE :" + errorBody)
            }
            /*Error response*/
            val error = HopperAPIError(response.code,errorBody ?: "No response",0,null)
            callbackStarted = true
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

            // A parse failure is logged and leaves the body null; the fallback branch repeats the
            // parse, so its exception ends in reportUnknownError through the catch in invoke.
            try {
                val gson = Gson()

                val type = ChangeEmailRetryCheckType().type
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
                // A 2xx body is a failure only when error and status are both non-null; status 402
                // additionally calls sendDeviceUnauthorized before onFail.
                if(userReadableResponseBody.error != null && userReadableResponseBody.status != null) {
                    if (userReadableResponseBody.status == 402){
                        request.sendDeviceUnauthorized()
                    }
                    Log.d("HOPPER ERROR : ", userReadableResponseBody.message ?: "No error message")
                    // The category is always UNKOWN_ERROR, so even a token problem reported in the
                    // body is not retried.
                    val error = HopperAPIError(userReadableResponseBody.error ?: 0,userReadableResponseBody.message,userReadableResponseBody.status ?: 0, userReadableResponseBody.code ?: 0)
                    error.error = HopperError.UNKOWN_ERROR
                    callbackStarted = true
                    onFail(error)
                } else {
                    val gson = Gson()
                    val type = ChangeEmailRetrySuccessType().type
                    println(type)

                    // Convert JSON string to data class object
                    val result = gson.fromJson<HopperCommonMessageResponse>(jsonResponse, type)
                    callbackStarted = true
                    onSuccess(result)
                }
            }else {
                // Reached when the first parse gave null, such as for an empty body, in which case
                // onSuccess receives null.
                val gson = Gson()
                val type = ChangeEmailRetryFallbackType().type
                println(type)

                // Convert JSON string to data class object
                val result = gson.fromJson<HopperCommonMessageResponse>(jsonResponse, type)
                callbackStarted = true
                onSuccess(result)
            }
        }else{
            if(response.code == 402){
                request.sendDeviceUnauthorized()
            }
            /*Error response*/
            val gson = Gson()
            val error = gson.fromJson(response.body!!.string(), HopperAPIError::class.java)
            callbackStarted = true
            onFail(error)
        }
    }

    /**
     * Builds a generic failure with zero codes; called only when no callback has started.
     */
    private fun reportUnknownError(){
        val error = HopperAPIError(0,"Unkown response error occured",0,null)
        error.error = HopperError.UNKOWN_ERROR
        onFail(error)
    }
}
