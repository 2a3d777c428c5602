/*
 * Holds the selected exchange and its display details as one mutable, process-wide session,
 * reached through the companion's getInstance. Callers fill the fields directly or through the
 * setters, and clear them with reset. setInstance swaps the shared object for every later
 * getInstance call.
 */
package app.session

import android.graphics.Bitmap
import unnamed.Exchange

class ExchangeSession {
    @JvmField var exchange: Exchange? = null
    @JvmField var name: String? = ""
    @JvmField var logo: Bitmap? = null
    @JvmField var label: String? = ""
    @JvmField var description: String? = ""
    /**
     * reset clears this map in place, so any caller holding the map from getParams sees it
     * emptied.
     */
    @JvmField var params: MutableMap<String, String> = mutableMapOf<String, String>()
    var exchanges: List<Exchange> = ArrayList()


    companion object{
        @JvmField var instance: ExchangeSession = ExchangeSession()

        fun getInstance(): ExchangeSession {
            return instance
        }

        fun setInstance(instance: ExchangeSession) {
            this.instance = instance
        }
    }

    fun getExchange() = exchange
    fun getName() = name
    fun setName(value: String?) { name = value }
    fun getLogo() = logo
    fun getLabel() = label
    fun getDescription() = description
    fun setDescription(value: String?) { description = value }
    fun getParams() = params

    /**
     * exchanges are left as they are. The strings go back to "" rather than null.
     */
    fun reset(){
        this.name = ""
        this.logo = null
        this.exchange = null

        this.label = ""
        this.description = ""
        this.params.clear()
    }
}
