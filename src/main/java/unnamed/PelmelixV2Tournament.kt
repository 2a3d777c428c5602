/*
 * Fetches the tournament list over HTTP and answers one caller callback with either a parsed list
 * or an error. getTournaments builds a single request object that all nested helpers share.
 * Headers are added first. Then either the session manager checks authentication and sendWithToken
 * adds token headers before calling sendRequest, or sendRequest runs directly. sendRequest
 * executes the call on the calling thread, sorts the response into success or failure and parses
 * the body with Gson. A local delivered flag, set by both wrappers, lets the exception handlers
 * tell a failure inside the caller's callback from one that happened before the caller was
 * answered.
 */
package unnamed

import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import pelmelix.android.sdk.API.apiv2.tournaments.gettournaments.HopperAPIV2GetAllTournamentsRequest
import pelmelix.android.sdk.API.apiv2.tournaments.gettournaments.V2Tournament
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

import okhttp3.Request

class PelmelixV2Tournament {

    companion object {
        /**
         * The wrappers pass either a list with a null error or a null list with an error, never
         * both values filled in.
         */
        fun getTournaments(callback: (List<V2Tournament>?, HopperAPIError?) -> Unit) {
            // Create request object
            val request = HopperAPIV2GetAllTournamentsRequest()

            // Callback wrappers; delivered records that the caller has been answered
            var delivered = false
            // delivered is set before the callback runs, so if the caller's code throws, the catch
            // blocks only log it instead of calling the callback a second time with an unknown
            // error.
            val onSuccess: (List<V2Tournament>) -> Unit = { delivered = true; callback(it, null) }
            val onFail: (HopperAPIError) -> Unit = { delivered = true; callback(null, it) }

            // Helper to generate unknown error
            fun unknownError(): HopperAPIError {
                // Status and code are 0 here. This error is built only from the exception
                // handlers, when the caller has not yet been answered.
                return HopperAPIError(0, "Unkown response error occured", 0, null).apply { error = HopperError.UNKOWN_ERROR }
            }

            // Sends the request and parses the response
            fun sendRequest(onSuccess: (List<V2Tournament>) -> Unit, onFail: (HopperAPIError) -> Unit) {
                try {
                    var urlPath: String = request.createUrl()
                    // An empty URL fails before any network call is made.
                    if (urlPath.isEmpty()) {
                        request.handleError(onFail, HopperError.MISSING_URL)
                        return
                    }

                    val httpRequest: Request = request.generateRequest(urlPath)
                    val call = request.client.newCall(httpRequest)
                    val response = call.execute()
                    // use closes the response on every exit, including the early returns and any
                    // exception thrown inside the block.
                    response.use {
                        if (!response.isSuccessful) {
                            // The error body may be absent, in which case the message becomes "No
                            // response".
                            val errorBody = response.body?.string()
                            if (HopperAPIConfigurationManager.shared.config.debugModeEnabled) {
                                print("API ERROR RESPONSE :" + errorBody)
                            }
                            onFail(HopperAPIError(response.code, errorBody ?: "No response", 0, null))
                        } else {
                            if (HopperAPIConfigurationManager.shared.config.debugModeEnabled) {
                                print("API RESPONSE :" + response.body.toString())
                            }
                            if (response.code in 200..299) {
                                // string() consumes the body, so the text is read once here and
                                // that same string is reused by both parse attempts below.
                                val responseString = response.body!!.string()
                                val hopperResponse: HopperCommonMessageResponse? = try {
                                    val gson = Gson()
                                    val type = object : TypeToken<HopperCommonMessageResponse>() {}.type
                                    println(type)
                                    gson.fromJson(responseString, type)
                                } catch (e: JsonParseException) {
                                    Log.e("JSON Parse Error", "Error parsing JSON: ${e.message}")
                                    e.printStackTrace()
                                    Log.d("JSON Parse Error", "Response String that caused the error: $responseString")
                                    null
                                }
                                if (hopperResponse != null) {
                                    val responseCode = hopperResponse.error
                                    val status = hopperResponse.status
                                    // When both error and status are present, the server sent an
                                    // error envelope despite a 2xx HTTP status. For example,
                                    // status 402 in the body calls sendDeviceUnauthorized before
                                    // the failure is reported.
                                    if (responseCode != null && status != null) {
                                        if (status == 402) {
                                            request.sendDeviceUnauthorized()
                                        }
                                        Log.d("HOPPER ERROR : ", hopperResponse.message ?: "No error message")
                                        onFail(HopperAPIError(responseCode, hopperResponse.message, status, hopperResponse.code ?: 0).apply { error = HopperError.UNKOWN_ERROR })
                                        return
                                    } else {
                                        // Without an error and a status, the envelope is treated
                                        // as not an error, and the same string is reparsed as a
                                        // tournament list.
                                        val gson = Gson()
                                        val type = object : TypeToken<List<V2Tournament>>() {}.type
                                        println(type)
                                        val response: List<V2Tournament> = gson.fromJson(responseString, type)
                                        onSuccess(response)
                                        return
                                    }
                                }
                                // This is reached when the envelope parse returned null.
                                val gson = Gson()
                                val type = object : TypeToken<List<V2Tournament>>() {}.type
                                println(type)
                                val response: List<V2Tournament> = gson.fromJson(responseString, type)
                                onSuccess(response)
                                return
                            } else {
                                if (response.code == 402) {
                                    request.sendDeviceUnauthorized()
                                }
                                val gson = Gson()
                                val error = gson.fromJson(response.body!!.string(), HopperAPIError::class.java)!!
                                onFail(error)
                                return
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Network, URL and list parsing exceptions land here, as do exceptions from
                    // the callbacks. Once delivered is true, the caller has already been answered,
                    // so the exception is only logged.
                    if (delivered) {
                        Log.e("HOPPER ERROR : ", "Callback failed: " + e.message)
                        return
                    }
                    onFail(unknownError())
                }
            }

            // Send with access token
            fun sendWithToken(onSuccess: (List<V2Tournament>) -> Unit, onFail: (HopperAPIError) -> Unit) {
                // The session may be null. In that case the missing token is reported through
                // handleError instead of sending an unauthenticated request.
                val accessToken = HopperAPISessionManager.shared.session?.accessToken
                if (accessToken == null) {
                    request.handleError(onFail, HopperError.MISSING_ACCESS_TOKEN)
                    return
                }
                // V2 endpoints get a bearer Authorization header plus Auth-Type, while other
                // endpoints get the token in an access-token header.
                if (request.isV2Api()) {
                    request.addHeader("Auth-Type", "oauth")
                    request.addHeader("Authorization", "Bearer $accessToken")
                } else {
                    request.addHeader("access-token", accessToken)
                }
                sendRequest(onSuccess, onFail)
            }

            // Main flow
            // Failures that need authentication are retried through the session manager
            val onFailWithAuth: (HopperAPIError) -> Unit = { error ->
                when (error.error) {
                    // Only a missing-token failure starts an authentication check and a retry with
                    // the token. The retry reports through the plain onFail, so a second missing
                    // token does not loop.
                    HopperError.MISSING_ACCESS_TOKEN -> {
                        HopperAPISessionManager.shared.checkAuthentication(
                            { sendWithToken(onSuccess, onFail) },
                            onFail
                        )
                    }
                    else -> onFail(error)
                }
            }

            // These headers go on the shared request before either branch, so every path sends
            // them. sendWithToken adds its auth headers on top.
            request.addRequiredHeaders()
            if (request.isV2Api()) {
                request.addV2Headers()
            }
            if (request.needsAuthentication) {
                // On success, checkAuthentication runs sendWithToken. On failure, its error goes
                // straight to the caller.
                HopperAPISessionManager.shared.checkAuthentication(
                    { sendWithToken(onSuccess, onFail) },
                    onFail
                )
            } else {
                // If reporting the failure itself throws before the caller is answered, fall back
                // to the plain failure callback
                try {
                    sendRequest(onSuccess, onFailWithAuth)
                } catch (e: Exception) {
                    // This follows the same rule as the catch inside sendRequest: once the caller
                    // has been answered, the exception is only logged.
                    if (delivered) {
                        Log.e("HOPPER ERROR : ", "Callback failed: " + e.message)
                        return
                    }
                    onFail(unknownError())
                }
            }
        }
    }

}
