/*
 * Sends hopperRequest once with the session's access token and hands the outcome to one callback.
 * Control runs from the token check through the auth headers, the URL and a blocking OkHttp call,
 * then branches on the HTTP status and the parsed body. The delivered flag is the only state that
 * the wrapped callbacks and the final catch share.
 */
package unnamed

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

/**
 * Runs one request synchronously and reports to exactly one of onFail or onSuccess; an exception
 * thrown by either callback is only logged.
 */
class RemoveOnePositionRequest(private val hopperRequest: HopperAPIRequest<Any>,
                                private val onFail: ((HopperAPIError) -> Unit),
                                private val onSuccess: ((Any) -> Unit)) : () -> Unit {

    override fun invoke() {

        // A null session and a null token both end as MISSING_ACCESS_TOKEN, before any header is
        // added.
        val accessToken = HopperAPISessionManager.shared.session?.accessToken

        if (accessToken == null) {
            hopperRequest.handleError(onFail, HopperError.MISSING_ACCESS_TOKEN)
            return
        }

        // V2 endpoints get a Bearer token plus Auth-Type, and others get the raw token as
        // access-token. This runs outside the try, so a throw here reaches the caller.
        if (hopperRequest.isV2Api()) {
            hopperRequest.addHeader("Auth-Type", "oauth")
            hopperRequest.addHeader("Authorization", "Bearer " + accessToken)
        } else {
            hopperRequest.addHeader("access-token", accessToken)
        }


        // Any exception from URL building, the network call or parsing ends in the generic
        // UNKOWN_ERROR below; one thrown by a callback is only logged.
        var delivered = false
        // These locals shadow the fields from here on, so each report inside the try sets
        // delivered first.
        val onFail: (HopperAPIError) -> Unit = { delivered = true; this.onFail(it) }
        val onSuccess: (Any) -> Unit = { delivered = true; this.onSuccess(it) }
        try {

            val url = hopperRequest.createUrl()
            if (url == "") {
                hopperRequest.handleError(onFail, HopperError.MISSING_URL)

                return
            }
            val request = hopperRequest.generateRequest(url)

            // Blocks until the reply arrives; a network failure throws, and the catch reports it
            // as UNKOWN_ERROR.
            val response = hopperRequest.getClient().newCall(request).execute()


            // use closes the response on every exit from the block, including when a callback
            // throws.
            response.use {
                if (!response.isSuccessful) {

                    // The body can only be read once
                    val errorBody = response.body?.string()

                    if (HopperAPIConfigurationManager.shared.getConfig().debugModeEnabled) {
                        print("API ERROR RESPONSE :" + (errorBody ?: "No response"))
                    }


                    // Example: a 404 with the body "Not found" gives HopperAPIError(404, "Not
                    // found", 0, null).
                    onFail(HopperAPIError(response.code, errorBody ?: "No response", 0, null))
                } else {
                    if (HopperAPIConfigurationManager.shared.getConfig().debugModeEnabled) {
                        print("API RESPONSE :" + response.body)
                    }


                    if (response.code >= 200 && response.code < 300) {

                        // The body is read once, and every parse below reuses this string.
                        val json = response.body!!.string()
                        var modelClass : HopperCommonMessageResponse? = null;
                        try {

                            val gson = Gson()
                            val token_typeToken = object : TypeToken<HopperCommonMessageResponse>() {}
                            val type_token = token_typeToken.type
                            println(type_token)

                            modelClass = gson.fromJson<HopperCommonMessageResponse>(json, type_token)
                        } catch (e: JsonParseException) {
                            Log.e("JSON Parse Error", "Error parsing JSON: ${e.message}")
                            e.printStackTrace()
                            Log.d("JSON Parse Error","Response String that caused the error: $json")
                        }

                        // If the first parse threw, the else branch parses the same json again and
                        // throws again, so the outer catch reports UNKOWN_ERROR.
                        if ( modelClass != null) {

                        // A 2xx body with both error and status set counts as a failure. Example:
                        // status 402 calls sendDeviceUnauthorized and then reports, while status
                        // 500 only reports.
                        if (modelClass.error != null && modelClass.status != null) {

                            val status = modelClass.status
                            if (status != null && status == 402) {
                                hopperRequest.sendDeviceUnauthorized()
                            }

                            Log.d("HOPPER ERROR : ", modelClass.message ?: "No error message")
                            // A null message is kept; a null error, status or code becomes 0.
                            var errorModel = HopperAPIError(
                                modelClass.error ?: 0,
                                modelClass.message,
                                modelClass.status ?: 0,
                                modelClass.code ?: 0
                            )
                            errorModel.error = HopperError.UNKOWN_ERROR
                            onFail(errorModel)
                        } else {


                            val gson = Gson()
                            val token_typeToken = object : TypeToken<HopperCommonMessageResponse>() {}
                            val type_token = token_typeToken.type
                            println(type_token)

                            // onSuccess gets a fresh parse of json, not modelClass.
                            onSuccess(gson.fromJson(json, type_token))
                        }
                        } else {

                            val gson = Gson()
                            val token_typeToken = object : TypeToken<HopperCommonMessageResponse>() {}
                            val type_token = token_typeToken.type
                            println(type_token)

                            onSuccess(gson.fromJson(json, type_token))

                        }
                    } else {
                        // Special cases
                        if (response.code == 402) {
                            hopperRequest.sendDeviceUnauthorized()
                        }

                        val gson = Gson()

                        onFail(gson.fromJson(response.body!!.string(), HopperAPIError::class.java)!!)
                    }
                }
            }




        } catch (e: Exception) {
            // A set delivered flag means a callback already ran, so the exception came from it and
            // no second report is made.
            if (delivered) {
                Log.e("HOPPER ERROR : ", "Callback failed: " + e.message)
                return
            }
            // No detail from the response reaches this generic error.
            var errorModel =  HopperAPIError(0, "Unkown response error occured", 0, null)
            errorModel.error = HopperError.UNKOWN_ERROR
            onFail(errorModel)
        }


    }

}
