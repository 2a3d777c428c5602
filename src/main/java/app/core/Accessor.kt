package app.core

import android.app.Activity

class Accessor {
    var activity: Activity? = null

    companion object {
        @JvmField var instance = Accessor()
    }
}
