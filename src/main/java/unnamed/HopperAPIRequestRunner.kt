package unnamed

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIHttpMethod
import java.lang.reflect.Type

/**
 * The send routine of the helper families for calls that have no family of their own: one
 * blocking execute(), a 2xx body holding "error" and "status" is a failure (402 there marks the
 * device unauthorized), any other 2xx body is read as type.
 */
internal class HopperAPIRequestRunner(
    private val request: HopperAPIRequest<Any>,
    private val type: Type,
    private val onFail: (HopperAPIError) -> Unit,
    private val onSuccess: (Any?) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (request.needsAuthentication && HopperAPISessionManager.shared.session?.accessToken == null) {
            return request.handleError(onFail, HopperError.MISSING_ACCESS_TOKEN)
        }
        var delivered = false
        val onFail: (HopperAPIError) -> Unit = { delivered = true; this.onFail(it) }
        try {
            val url = request.createUrl()
            if (url == "") return request.handleError(onFail, HopperError.MISSING_URL)
            request.client.newCall(request.generateRequest(url)).execute().use { response ->
                val body = response.body?.string()
                if (HopperAPIConfigurationManager.shared.config.debugModeEnabled) print("API RESPONSE :" + body)
                if (!response.isSuccessful) return onFail(HopperAPIError(response.code, body ?: "No response", 0, null))
                val common = try {
                    Gson().fromJson(body, HopperCommonMessageResponse::class.java)
                } catch (e: JsonParseException) {
                    null
                }
                if (common?.error != null && common.status != null) {
                    if (common.status == 402) request.sendDeviceUnauthorized()
                    Log.d("HOPPER ERROR : ", common.message ?: "No error message")
                    return onFail(HopperAPIError(common.error, common.message, common.status, common.code ?: 0).apply { error = HopperError.UNKOWN_ERROR })
                }
                val parsed = Gson().fromJson<Any?>(body, type)
                delivered = true
                onSuccess(parsed)
            }
        } catch (e: Exception) {
            if (delivered) {
                Log.e("HOPPER ERROR : ", "Callback failed: " + e.message)
                return
            }
            onFail(HopperAPIError(0, "Unkown response error occured", 0, null).apply { error = HopperError.UNKOWN_ERROR })
        }
    }
}

internal class HopperAPIDataResponse<T>(
    @SerializedName("data")
    val data: T?
)

internal fun apiRequest(method: HopperAPIHttpMethod, path: String, vararg body: Pair<String, Any?>): HopperAPIRequest<Any> =
    HopperAPIRequest<Any>().apply {
        httpMethod = method
        changeUrlPath(path)
        body.forEach { addBodyItem(it.first, it.second) }
    }

internal fun apiGet(path: String, vararg query: Pair<String, Any?>): HopperAPIRequest<Any> =
    apiRequest(HopperAPIHttpMethod.GET, path).apply { query.forEach { (name, value) -> if (value != null) addQueryItem(name, value.toString()) } }

internal fun apiPost(path: String, vararg body: Pair<String, Any?>): HopperAPIRequest<Any> =
    apiRequest(HopperAPIHttpMethod.POST, path, *body)

/** Adds the fixed headers, then runs runner, behind checkAuthentication when the call needs a token. */
internal fun HopperAPIRequest<Any>.start(runner: () -> Unit, onFail: (HopperAPIError) -> Unit) {
    addRequiredHeaders()
    if (isV2Api()) addV2Headers()
    if (needsAuthentication) HopperAPISessionManager.shared.checkAuthentication(runner, onFail) else runner()
}

/** A 401 is retried once, after checkAuthentication has refreshed the rejected token. */
internal fun <R> HopperAPIRequest<Any>.send(type: Type, callback: (R?, HopperAPIError?) -> Unit, result: (Any?) -> R?) {
    val onFail: (HopperAPIError) -> Unit = { callback(null, it) }
    val onSuccess: (Any?) -> Unit = { callback(result(it), null) }
    val retry = HopperAPIRequestRunner(this, type, onFail, onSuccess)
    start(HopperAPIRequestRunner(this, type, { error ->
        if (error.status == 401 && shouldHandleAuthenticationError()) {
            HopperAPISessionManager.shared.checkAuthentication(retry, onFail)
        } else {
            onFail(error)
        }
    }, onSuccess), onFail)
}

/** Answer {"data": R}; the callback gets data. */
@Suppress("UNCHECKED_CAST")
internal inline fun <reified R> HopperAPIRequest<Any>.sendData(noinline callback: (R?, HopperAPIError?) -> Unit) =
    send(TypeToken.getParameterized(HopperAPIDataResponse::class.java, object : TypeToken<R>() {}.type).type, callback) {
        (it as HopperAPIDataResponse<*>?)?.data as R?
    }

/** Answer is R itself. */
@Suppress("UNCHECKED_CAST")
internal inline fun <reified R> HopperAPIRequest<Any>.sendPlain(noinline callback: (R?, HopperAPIError?) -> Unit) =
    send(object : TypeToken<R>() {}.type, callback) { it as R? }

/** Answer is a HopperCommonMessageResponse; the callback gets its data. */
internal fun HopperAPIRequest<Any>.sendMessage(callback: (String?, HopperAPIError?) -> Unit, type: Type = HopperCommonMessageResponse::class.java) =
    send(type, callback) { (it as HopperCommonMessageResponse?)?.data }
