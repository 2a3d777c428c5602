package pelmelix.android.sdk.SharedModels.ConfigModels

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import unnamed.HopperError

/**
 * error is the numeric code (an HTTP status for transport failures); when message is a JSON error
 * body its "error", "message" and "code" fields are taken from it. The kind is derived from the
 * body's error code if it names one, else from the number itself.
 */
class HopperAPIError(error: Int = 0, message: String? = null, status: Int = 0, code: Int? = null) {
    @SerializedName("error")
    val errCode: Int = error

    @SerializedName("message")
    @get:JvmName("errMessageValue")
    val errMessage: String?

    @SerializedName("status")
    @get:JvmName("statusValue")
    val status: Int = if (status == 0 && error in 400..599) error else status

    @SerializedName("code")
    val code: Int?

    @Transient
    @get:JvmName("errorValue")
    @set:JvmName("errorValue")
    var error: HopperError? = null

    init {
        val body = try {
            JsonParser.parseString(message ?: "").takeIf { it.isJsonObject }?.asJsonObject
        } catch (e: Exception) {
            null
        }
        errMessage = body.text("message") ?: message
        this.code = code ?: body.text("code")?.toIntOrNull()
        this.error = HopperError.from(body.text("error")?.toIntOrNull() ?: error)
    }

    private fun JsonObject?.text(key: String): String? =
        this?.get(key)?.takeIf { it.isJsonPrimitive }?.asString

    fun getError(): HopperError? = error

    fun setError(error: HopperError?) {
        this.error = error
    }

    fun getErrMessage(): String? = errMessage

    fun getStatus(): Int = status

    override fun toString(): String =
        "HopperAPIError(error=$error, errCode=$errCode, status=$status, code=$code, errMessage=$errMessage)"

    companion object {
        private val expiredAuthenticationToken = HopperAPIError(401, "Expired authentication token").apply { error = HopperError.TOKEN_EXPIRED }
        private val invalidAuthenticationToken = HopperAPIError(401, "Invalid authentication token").apply { error = HopperError.INVALID_ACCESS_TOKEN }

        @JvmStatic
        fun getEXPIRADED_AUTHENTICATION_TOKEN(): HopperAPIError = expiredAuthenticationToken

        @JvmStatic
        fun getINVALID_AUTHENTICATION_TOKEN(): HopperAPIError = invalidAuthenticationToken
    }
}
