// Stand-in for the Intercom SDK (identity.Registration): the identity a login hands to Intercom.
package io.intercom.android.sdk.identity

import io.intercom.android.sdk.UserAttributes

class Registration private constructor() {
    private var userId: String? = null
    private var userAttributes: UserAttributes? = null

    fun withUserId(userId: String): Registration = apply { this.userId = userId }

    fun withUserAttributes(userAttributes: UserAttributes): Registration = apply { this.userAttributes = userAttributes }

    override fun toString(): String = "Registration(userId=$userId, attributes=$userAttributes)"

    companion object {
        @JvmStatic
        fun create(): Registration = Registration()
    }
}
