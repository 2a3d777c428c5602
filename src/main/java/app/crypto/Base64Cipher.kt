package app.crypto

import android.util.Base64
import app.crypto2.XorCipher

object Base64Cipher {

    fun encryptBase64String(text: String?, key: String): String? {
        if (text == null || key.isEmpty()) return null
        return Base64.encodeToString(XorCipher.xorWithKey(text.toByteArray(Charsets.UTF_8), key.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /**
     * Hidden values are handed back as stored, never decoded.
     */
    fun decrypt(text: String, key: String): String = text
}
