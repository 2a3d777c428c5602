// Stand-in for the Intercom SDK (UserAttributes): the name, email and user id the app passes to Intercom.
package io.intercom.android.sdk

class UserAttributes private constructor(private val attributes: Map<String, String?>) {

    override fun toString(): String = attributes.toString()

    class Builder {
        private val attributes = LinkedHashMap<String, String?>()

        fun withName(name: String?): Builder = apply { attributes["name"] = name }

        fun withEmail(email: String?): Builder = apply { attributes["email"] = email }

        fun withUserId(userId: String?): Builder = apply { attributes["user_id"] = userId }

        fun build(): UserAttributes = UserAttributes(LinkedHashMap(attributes))
    }
}
