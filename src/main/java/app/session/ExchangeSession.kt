package app.session

import android.graphics.Bitmap
import unnamed.Exchange

class ExchangeSession {
    var exchange: Exchange? = null
    var name: String? = ""
    var logo: Bitmap? = null
    var label: String? = ""
    var description: String? = ""
    var params: MutableMap<String, String> = mutableMapOf<String, String>()
    var exchanges: List<Exchange> = ArrayList()


    companion object{
        // This is one shared instance per process. setInstance replaces it for every later
        // getInstance caller.
        private var instance: ExchangeSession = ExchangeSession()

        fun getInstance(): ExchangeSession {
            return instance
        }

        fun setInstance(instance: ExchangeSession) {
            this.instance = instance
        }
    }

    /**
     * params and exchanges are left as they are. The strings go back to "" rather than null.
     */
    fun reset(){
        this.name = ""
        this.logo = null
        this.exchange = null

        this.label = ""
        this.description = ""
    }
}
