// Stand-in for Firebase Remote Config: holds the defaults the app sets and the values a fetch would bring
// (remoteValues, empty unless a test puts values there); fetchAndActivate() activates those at once and
// completes with true, and the getters read the active value, else the default, else ""/false.
// No server is contacted.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

class FirebaseRemoteConfig private constructor() {
    private var defaults: Map<String, Any> = emptyMap()
    private var active: Map<String, Any> = emptyMap()
    val remoteValues: MutableMap<String, Any> = ConcurrentHashMap()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> = Tasks.forResult(null)

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void?> {
        this.defaults = HashMap(defaults)
        return Tasks.forResult(null)
    }

    fun fetchAndActivate(): Task<Boolean> {
        active = HashMap(remoteValues)
        return Tasks.forResult(true)
    }

    fun getString(key: String): String = value(key)?.toString() ?: ""

    fun getBoolean(key: String): Boolean = value(key).let { it as? Boolean ?: it.toString().toBoolean() }

    private fun value(key: String): Any? = active[key] ?: defaults[key]

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
