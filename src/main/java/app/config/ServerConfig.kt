/*
 * Shared mutable holder for title, subtitle and body text; init and getInstance return the same
 * instance.
 */
package app.config

class ServerConfig {
    var title: String = ""
    var subtitle: String = ""
    var body: String = ""

    companion object {
        @JvmField var instance: ServerConfig = ServerConfig()
        fun getInstance() = instance
        fun init() = instance
    }
}
