package app.config2

import unnamed.GarreRo

class ConfigHolder {

    var config: GarreRo? = null

    companion object {

        /**
         * A replaceable shared holder; its config stays null until assigned.
         */
        @JvmStatic var instance = ConfigHolder()
    }
}
