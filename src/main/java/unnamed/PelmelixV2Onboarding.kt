/*
 * Provides three onboarding calls, each of which builds a typed request object, adds its headers,
 * optionally waits for the session manager's authentication check and then runs a local
 * sendRequest that performs the HTTP call synchronously. Each call keeps its own request, a
 * delivered flag and a success and an error handler that wrap the caller's two-argument callback.
 * Data flows from the OkHttp response through Gson parsing into one of those handlers. Failures
 * first pass through requestErrorHandler, which may refresh tokens and rerun sendRequest. The
 * three methods share this control flow and differ in the request type, the parsed success type
 * and the value handed to the callback.
 */
package unnamed

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import pelmelix.android.sdk.API.apiv2.onboarding.createonboardinghopper.HopperAPIV2OnboardingCreateRequest
import pelmelix.android.sdk.API.apiv2.onboarding.editonboardinghopper.HopperAPIV2OnboardingEditRequest
import pelmelix.android.sdk.API.apiv2.onboarding.intonboarding.HopperAPIV2OnboardingInitRequest
import pelmelix.android.sdk.API.apiv2.onboarding.intonboarding.HopperAPIV2OnboardingInitResponse
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import java.util.HashMap

/**
 * Holds no state of its own; every member lives in the companion object, so calls go through the
 * class and each call keeps its state in local values.
 */
class PelmelixV2Onboarding {

    companion object {

        /**
         * Create onboarding hopper
         *
         * @param exchangeId - Exchange Id - Required
         * @param isPaper  - Required
         * @param autoBuy  - Required
         * @param trailing - Required
         * @param stopLossEnabled - Required
         * @param takeProfitEnabled  - Required
         * @param quoteCurrency - Quote Currency - Required
         * @param leverage  - Optional
         * @param exchangeName NiceName of  - exchange  - Optional
         * @param takeProfit - Optional
         * @param stopLoss - Optional
         * @param callback - returns handler with hopperId value and error if there is error
         */
        fun createOnboardingHopper(retryCount : Int, initialSetupWizard : Boolean, paramsInitialSync : Boolean, paramsSkipped : Boolean,
                                   isSignal : Boolean, papermode : Boolean,
                                   quoteCurrency : String,  signal : String?, strategy: String?, takeProfit : Int?, stopLoss : Int?,
                                   callback: (hopperId: String,error : HopperAPIError?) -> Unit){
            // The same request instance serves the first attempt and every rerun started by a
            // token refresh.
            val request = HopperAPIV2OnboardingCreateRequest(retryCount, initialSetupWizard, paramsInitialSync, paramsSkipped,
                isSignal, papermode, quoteCurrency, signal, strategy, takeProfit, stopLoss)
            // creates a callback handler for success response and error respone
            var delivered = false
            // Both handlers set delivered before calling the caller, so the catch blocks below can
            // tell an exception thrown by the caller's own callback from one thrown while handling
            // the response. On success the caller gets the message, or an empty string when it is
            // null, with a null error, so an empty string alone does not mean failure.
            val successHandler = { response: HopperCommonMessageResponse ->
                delivered = true
                callback(response.message ?: "", null)
            }
            // Failures give the caller an empty string with the error. This handler is also the
            // failure path handed to checkAuthentication and refreshTokens, so their failures
            // reach the caller through it too.
            val errorHandler = { error: HopperAPIError? ->
                delivered = true
                callback("", error)
            }

            // sends the request and passes the parsed response to the handlers
            fun sendRequest() {
                try {
                    // handles authentication errors before they reach the failure callback
                    val requestErrorHandler = { error: HopperAPIError? ->
                        // checks if the error is authentication error
                        if (error != null && error.getStatus() == 401) {
                            // A 401 qualifies for a refresh only when its getError() equals that
                            // of the expired or the invalid authentication token error.
                            if (error.getError() == HopperAPIError.getEXPIRADED_AUTHENTICATION_TOKEN().getError()
                                || error.getError() == HopperAPIError.getINVALID_AUTHENTICATION_TOKEN().getError()
                            ) {
                                // refreshTokens gets sendRequest as its continuation, so a
                                // successful refresh reruns the whole attempt, URL creation and
                                // parsing included, with the same request and handlers. Whether a
                                // second token failure starts another refresh is decided by
                                // shouldHandleAuthenticationError alone.
                                if (request.shouldHandleAuthenticationError()) {
                                    // Tries to refresh user token if successful, it will handle request again
                                    HopperAPISessionManager.getShared().refreshTokens({ sendRequest() }, errorHandler)
                                } else {
                                    // With token handling declined, the 401 goes straight to the
                                    // caller and no refresh starts.
                                    errorHandler(error)
                                }
                            } else {
                                // NON AUTHETNICATION 401 ERRORS SHOULD BE RETURNED TO FAILURE CALLBACK
                                errorHandler(error)
                            }
                        } else {
                            // NON 401 ERRORS SHOULD BE RETURNED TO FAILURE CALLBACK
                            errorHandler(error)
                        }
                    }
                    try {
                        val url = request.createUrl()
                        // An empty URL means createUrl could not build one. The MISSING_URL error
                        // is routed through requestErrorHandler, and return leaves sendRequest
                        // without touching the network.
                        if (url == "") {
                            request.handleError(requestErrorHandler, HopperError.MISSING_URL)
                            return
                        }
                        val httpRequest = request.generateRequest(url)
                        // execute() blocks the current thread until the server answers, so
                        // sendRequest and the caller's callback run on whichever thread invoked
                        // it. On Android a network call on the main thread throws, and the catch
                        // below would report that as an unknown error. use closes the response
                        // even if a handler throws.
                        request.getClient().newCall(httpRequest).execute().use { response ->
                            if (!response.isSuccessful) {
                                val debugModeEnabled = HopperAPIConfigurationManager.getShared().getConfig().getDebugModeEnabled()
                                // the body can only be read once
                                val responseBody = response.body?.string()
                                if (debugModeEnabled) {
                                    print("API ERROR RESPONSE :" + responseBody)
                                }
                                // A non-successful reply becomes a HopperAPIError built from the
                                // HTTP code and the raw body text, or "No response" when there is
                                // no body. It then gets the same 401 check as every other error.
                                requestErrorHandler(HopperAPIError(response.code, responseBody ?: "No response", 0, null))
                            } else {
                                if (HopperAPIConfigurationManager.getShared().getConfig().getDebugModeEnabled()) {
                                    print("API RESPONSE :" + response.body)
                                }
                                val code = response.code
                                if (code in 200..299) {
                                    // Both Gson parses below work from this one string.
                                    val responseString = response.body!!.string()
                                    // This first pass reads the body as
                                    // HopperCommonMessageResponse only to look for an embedded
                                    // error. A JsonParseException is logged and turned into null,
                                    // which sends control to the success branch.
                                    val commonResponse: HopperCommonMessageResponse? = try {
                                        val type = object : TypeToken<HopperCommonMessageResponse>() {}.type
                                        println(type)
                                        Gson().fromJson<HopperCommonMessageResponse>(responseString, type)
                                    } catch (e: JsonParseException) {
                                        Log.e("JSON Parse Error", "Error parsing JSON: " + e.message)
                                        e.printStackTrace()
                                        Log.d("JSON Parse Error", "Response String that caused the error: " + responseString)
                                        null
                                    }
                                    // An embedded error needs both error and status to be present,
                                    // while message may be missing. For example, a 200 reply whose
                                    // body carries an error and status 402 first calls
                                    // sendDeviceUnauthorized and is then reported as a failure. A
                                    // body with only a message counts as success.
                                    if (commonResponse != null && commonResponse.error != null && commonResponse.status != null) {
                                        // server reported an error inside a successful response
                                        if (commonResponse.status == 402) {
                                            request.sendDeviceUnauthorized()
                                        }
                                        Log.d("HOPPER ERROR : ", commonResponse.message ?: "No error message")
                                        // The error is rebuilt from the body's error, message,
                                        // status and code, with code defaulting to 0 when absent.
                                        // Its error is then overwritten with UNKOWN_ERROR before
                                        // it is handed on.
                                        val apiError = HopperAPIError(commonResponse.error ?: 0, commonResponse.message,
                                            commonResponse.status ?: 0, commonResponse.code ?: 0)
                                        apiError.setError(HopperError.UNKOWN_ERROR)
                                        requestErrorHandler(apiError)
                                    } else {
                                        val type = object : TypeToken<HopperCommonMessageResponse>() {}.type
                                        println(type)
                                        // With no embedded error, the same string is parsed again
                                        // into the success type. If the body is not valid JSON
                                        // this throws as well, and the catch below reports an
                                        // unknown error.
                                        successHandler(Gson().fromJson(responseString, type))
                                    }
                                } else {
                                    if (response.code == 402) {
                                        request.sendDeviceUnauthorized()
                                    }
                                    val apiError = Gson().fromJson(response.body!!.string(), HopperAPIError::class.java)
                                    requestErrorHandler(apiError!!)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // A set delivered flag means the caller was already answered and the
                        // exception came from its callback or later. Logging and returning keeps
                        // the caller from receiving a second, contradictory callback.
                        if (delivered) {
                            Log.e("HOPPER ERROR : ", "Callback failed: " + e.message)
                            return
                        }
                        // Any other exception, such as an I/O failure from execute() or a failed
                        // parse, becomes an unknown error and is routed through
                        // requestErrorHandler like a server error.
                        val error = HopperAPIError(0, "Unkown response error occured", 0, null)
                        error.setError(HopperError.UNKOWN_ERROR)
                        requestErrorHandler(error)
                    }
                } catch (e: Exception) {
                    if (delivered) {
                        Log.e("HOPPER ERROR : ", "Callback failed: " + e.message)
                        return
                    }
                    // This covers anything thrown outside the inner block, including from
                    // requestErrorHandler itself before the caller is answered. It reports directly
                    // to errorHandler, so no token refresh or retry starts from here.
                    val error = HopperAPIError(0, "Unkown response error occured", 0, null)
                    error.setError(HopperError.UNKOWN_ERROR)
                    errorHandler(error)
                }
            }

            // Headers are added once, before the first attempt, and isV2Api decides whether the V2
            // headers join them.
            request.addRequiredHeaders()
            if(request.isV2Api()){
                request.addV2Headers()
            }
            // Requests that need authentication wait for checkAuthentication, which receives
            // sendRequest as its continuation and errorHandler as its failure path. Other requests
            // are sent at once on the calling thread.
            if(request.getNeedsAuthentication()){
                HopperAPISessionManager.getShared().checkAuthentication({ sendRequest() }, errorHandler)
            }else{
                sendRequest()
            }
        }


        /**
         * Init onboarding
         *
         * @param exchangeId - Exchange Id - Required
         * @param apiDetails - Required
         * @param isPaper - Required
         * @param quoteCurrency - Quote Currency - Required
         * @param callback - returns handler with hopperId value and error if there is error
         */
        fun initOnboarding(exchange : Int,  settingsMap : Map<String, Any?>,
                           papermode : Boolean,
                           quoteCurrency : String,
                           callback: (hopperId: Int,error : HopperAPIError?) -> Unit){
            // The exchange, the settings map, the paper mode flag and the quote currency go into
            // the init request. This is the only method here that parses its success body into a
            // dedicated response type.
            val request = HopperAPIV2OnboardingInitRequest(exchange, settingsMap, papermode, quoteCurrency)
            // creates a callback handler for success response and error respone
            var delivered = false
            // A missing hopperId reaches the caller as 0 with a null error, and errorHandler also
            // passes 0, so the caller must test the error, not the number, to tell success from
            // failure.
            val successHandler = { response: HopperAPIV2OnboardingInitResponse ->
                delivered = true
                callback(response.hopperId ?: 0, null)
            }
            val errorHandler = { error: HopperAPIError? ->
                delivered = true
                callback(0, error)
            }

            // sends the request and passes the parsed response to the handlers
            fun sendRequest() {
                try {
                    // handles authentication errors before they reach the failure callback
                    val requestErrorHandler = { error: HopperAPIError? ->
                        // checks if the error is authentication error
                        if (error != null && error.getStatus() == 401) {
                            if (error.getError() == HopperAPIError.getEXPIRADED_AUTHENTICATION_TOKEN().getError()
                                || error.getError() == HopperAPIError.getINVALID_AUTHENTICATION_TOKEN().getError()
                            ) {
                                // A successful refresh reruns sendRequest, which builds the URL
                                // and the HTTP request again from the same init request.
                                if (request.shouldHandleAuthenticationError()) {
                                    // Tries to refresh user token if successful, it will handle request again
                                    HopperAPISessionManager.getShared().refreshTokens({ sendRequest() }, errorHandler)
                                } else {
                                    errorHandler(error)
                                }
                            } else {
                                // NON AUTHETNICATION 401 ERRORS SHOULD BE RETURNED TO FAILURE CALLBACK
                                errorHandler(error)
                            }
                        } else {
                            // NON 401 ERRORS SHOULD BE RETURNED TO FAILURE CALLBACK
                            errorHandler(error)
                        }
                    }
                    try {
                        val url = request.createUrl()
                        // Returns before any network work when no URL can be built, while the
                        // MISSING_URL error still passes through requestErrorHandler.
                        if (url == "") {
                            request.handleError(requestErrorHandler, HopperError.MISSING_URL)
                            return
                        }
                        val httpRequest = request.generateRequest(url)
                        request.getClient().newCall(httpRequest).execute().use { response ->
                            if (!response.isSuccessful) {
                                val debugModeEnabled = HopperAPIConfigurationManager.getShared().getConfig().getDebugModeEnabled()
                                // the body can only be read once
                                val responseBody = response.body?.string()
                                if (debugModeEnabled) {
                                    print("API ERROR RESPONSE :" + responseBody)
                                }
                                // The error carries the HTTP code and the body text read once
                                // above, so the 401 check in requestErrorHandler decides whether a
                                // refresh may follow.
                                requestErrorHandler(HopperAPIError(response.code, responseBody ?: "No response", 0, null))
                            } else {
                                if (HopperAPIConfigurationManager.getShared().getConfig().getDebugModeEnabled()) {
                                    print("API RESPONSE :" + response.body)
                                }
                                val code = response.code
                                if (code in 200..299) {
                                    val responseString = response.body!!.string()
                                    val commonResponse: HopperCommonMessageResponse? = try {
                                        val type = object : TypeToken<HopperCommonMessageResponse>() {}.type
                                        println(type)
                                        Gson().fromJson<HopperCommonMessageResponse>(responseString, type)
                                    } catch (e: JsonParseException) {
                                        Log.e("JSON Parse Error", "Error parsing JSON: " + e.message)
                                        e.printStackTrace()
                                        Log.d("JSON Parse Error", "Response String that caused the error: " + responseString)
                                        null
                                    }
                                    // The common-message check runs before the init parse, so a
                                    // body carrying both error and status counts as a failure even
                                    // if it also holds a hopperId.
                                    if (commonResponse != null && commonResponse.error != null && commonResponse.status != null) {
                                        // server reported an error inside a successful response
                                        if (commonResponse.status == 402) {
                                            request.sendDeviceUnauthorized()
                                        }
                                        Log.d("HOPPER ERROR : ", commonResponse.message ?: "No error message")
                                        val apiError = HopperAPIError(commonResponse.error ?: 0, commonResponse.message,
                                            commonResponse.status ?: 0, commonResponse.code ?: 0)
                                        apiError.setError(HopperError.UNKOWN_ERROR)
                                        requestErrorHandler(apiError)
                                    } else {
                                        // The init response type is parsed from the same string
                                        // read above. A parse exception here is caught below and
                                        // becomes an unknown error.
                                        val type = object : TypeToken<HopperAPIV2OnboardingInitResponse>() {}.type
                                        println(type)
                                        successHandler(Gson().fromJson(responseString, type))
                                    }
                                } else {
                                    if (response.code == 402) {
                                        request.sendDeviceUnauthorized()
                                    }
                                    val apiError = Gson().fromJson(response.body!!.string(), HopperAPIError::class.java)
                                    requestErrorHandler(apiError!!)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // As in the other methods, a caller that was already answered is not
                        // answered twice; the exception is only logged.
                        if (delivered) {
                            Log.e("HOPPER ERROR : ", "Callback failed: " + e.message)
                            return
                        }
                        val error = HopperAPIError(0, "Unkown response error occured", 0, null)
                        error.setError(HopperError.UNKOWN_ERROR)
                        requestErrorHandler(error)
                    }
                } catch (e: Exception) {
                    if (delivered) {
                        Log.e("HOPPER ERROR : ", "Callback failed: " + e.message)
                        return
                    }
                    // Reached when requestErrorHandler itself throws, including when it is called
                    // from the inner catch. The error goes straight to errorHandler, so this path
                    // never leads back into sendRequest.
                    val error = HopperAPIError(0, "Unkown response error occured", 0, null)
                    error.setError(HopperError.UNKOWN_ERROR)
                    errorHandler(error)
                }
            }

            request.addRequiredHeaders()
            if(request.isV2Api()){
                request.addV2Headers()
            }
            // If checkAuthentication fails, the caller hears only through errorHandler and
            // sendRequest never runs.
            if(request.getNeedsAuthentication()){
                HopperAPISessionManager.getShared().checkAuthentication({ sendRequest() }, errorHandler)
            }else{
                sendRequest()
            }
        }


        /**
         * Edit onboarding
         *
         * @param hopperId - Provide reference to the hopper
         * @param exchangeId - Exchange Id - Required
         * @param apiDetails - Required
         * @param isPaper - Required
         * @param quoteCurrency - Quote Currency - Required
         * @param callback - returns handler with hopperId value and error if there is error
         */
        fun editOnboarding( hopperId : Int, exchangeId : Int,  apiDetails : HashMap<String, Any>,
                            isPaper : Boolean, quoteCurrency : String,
                            callback: (hopperId: String,error : HopperAPIError?) -> Unit){
            // The hopper id, the exchange id, the API detail map, the paper flag and the quote
            // currency are handed to the edit request. As in the other two methods, this request
            // is reused by every rerun.
            val request = HopperAPIV2OnboardingEditRequest(hopperId, exchangeId, apiDetails, isPaper, quoteCurrency)
            // creates a callback handler for success response and error respone
            var delivered = false
            // As with creation, success yields the message text, or an empty string when it is
            // absent, together with a null error.
            val successHandler = { response: HopperCommonMessageResponse ->
                delivered = true
                callback(response.message ?: "", null)
            }
            val errorHandler = { error: HopperAPIError? ->
                delivered = true
                callback("", error)
            }

            // sends the request and passes the parsed response to the handlers
            fun sendRequest() {
                try {
                    // handles authentication errors before they reach the failure callback
                    val requestErrorHandler = { error: HopperAPIError? ->
                        // checks if the error is authentication error
                        if (error != null && error.getStatus() == 401) {
                            if (error.getError() == HopperAPIError.getEXPIRADED_AUTHENTICATION_TOKEN().getError()
                                || error.getError() == HopperAPIError.getINVALID_AUTHENTICATION_TOKEN().getError()
                            ) {
                                // Each refresh reruns sendRequest from the top, so createUrl and
                                // generateRequest are called again on the same edit request.
                                if (request.shouldHandleAuthenticationError()) {
                                    // Tries to refresh user token if successful, it will handle request again
                                    HopperAPISessionManager.getShared().refreshTokens({ sendRequest() }, errorHandler)
                                } else {
                                    errorHandler(error)
                                }
                            } else {
                                // NON AUTHETNICATION 401 ERRORS SHOULD BE RETURNED TO FAILURE CALLBACK
                                errorHandler(error)
                            }
                        } else {
                            // NON 401 ERRORS SHOULD BE RETURNED TO FAILURE CALLBACK
                            errorHandler(error)
                        }
                    }
                    try {
                        val url = request.createUrl()
                        if (url == "") {
                            request.handleError(requestErrorHandler, HopperError.MISSING_URL)
                            return
                        }
                        val httpRequest = request.generateRequest(url)
                        request.getClient().newCall(httpRequest).execute().use { response ->
                            if (!response.isSuccessful) {
                                val debugModeEnabled = HopperAPIConfigurationManager.getShared().getConfig().getDebugModeEnabled()
                                // the body can only be read once
                                val responseBody = response.body?.string()
                                if (debugModeEnabled) {
                                    print("API ERROR RESPONSE :" + responseBody)
                                }
                                // As in the other methods, the body is read once here, and the
                                // HTTP code and body text both go into the error passed to
                                // requestErrorHandler.
                                requestErrorHandler(HopperAPIError(response.code, responseBody ?: "No response", 0, null))
                            } else {
                                if (HopperAPIConfigurationManager.getShared().getConfig().getDebugModeEnabled()) {
                                    print("API RESPONSE :" + response.body)
                                }
                                val code = response.code
                                if (code in 200..299) {
                                    val responseString = response.body!!.string()
                                    val commonResponse: HopperCommonMessageResponse? = try {
                                        val type = object : TypeToken<HopperCommonMessageResponse>() {}.type
                                        println(type)
                                        Gson().fromJson<HopperCommonMessageResponse>(responseString, type)
                                    } catch (e: JsonParseException) {
                                        Log.e("JSON Parse Error", "Error parsing JSON: " + e.message)
                                        e.printStackTrace()
                                        Log.d("JSON Parse Error", "Response String that caused the error: " + responseString)
                                        null
                                    }
                                    // Both fields must be present. For instance, a body that has
                                    // an error but no status is not treated as a failure here and
                                    // goes on to the success parse.
                                    if (commonResponse != null && commonResponse.error != null && commonResponse.status != null) {
                                        // server reported an error inside a successful response
                                        if (commonResponse.status == 402) {
                                            request.sendDeviceUnauthorized()
                                        }
                                        Log.d("HOPPER ERROR : ", commonResponse.message ?: "No error message")
                                        val apiError = HopperAPIError(commonResponse.error ?: 0, commonResponse.message,
                                            commonResponse.status ?: 0, commonResponse.code ?: 0)
                                        apiError.setError(HopperError.UNKOWN_ERROR)
                                        requestErrorHandler(apiError)
                                    } else {
                                        val type = object : TypeToken<HopperCommonMessageResponse>() {}.type
                                        println(type)
                                        // The success parse reads the same string into
                                        // HopperCommonMessageResponse a second time, and its
                                        // message becomes the caller's string.
                                        successHandler(Gson().fromJson(responseString, type))
                                    }
                                } else {
                                    if (response.code == 402) {
                                        request.sendDeviceUnauthorized()
                                    }
                                    val apiError = Gson().fromJson(response.body!!.string(), HopperAPIError::class.java)
                                    requestErrorHandler(apiError!!)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        if (delivered) {
                            Log.e("HOPPER ERROR : ", "Callback failed: " + e.message)
                            return
                        }
                        // Exceptions thrown before the caller is answered, for example from
                        // execute() or the second parse, are reported as an unknown error through
                        // requestErrorHandler.
                        val error = HopperAPIError(0, "Unkown response error occured", 0, null)
                        error.setError(HopperError.UNKOWN_ERROR)
                        requestErrorHandler(error)
                    }
                } catch (e: Exception) {
                    if (delivered) {
                        Log.e("HOPPER ERROR : ", "Callback failed: " + e.message)
                        return
                    }
                    val error = HopperAPIError(0, "Unkown response error occured", 0, null)
                    error.setError(HopperError.UNKOWN_ERROR)
                    errorHandler(error)
                }
            }

            request.addRequiredHeaders()
            if(request.isV2Api()){
                request.addV2Headers()
            }
            // Header setup is finished before either the authentication check or the first send,
            // so every attempt starts from a fully prepared request.
            if(request.getNeedsAuthentication()){
                HopperAPISessionManager.getShared().checkAuthentication({ sendRequest() }, errorHandler)
            }else{
                sendRequest()
            }
        }
    }

}
