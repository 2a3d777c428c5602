/*
 * Holds a single shared, replaceable instance whose HopperConfig starts null.
 */
package app.config2

import unnamed.HopperConfig

class ConfigHolder {

    var config: HopperConfig? = null

    companion object {

        @JvmStatic var instance = ConfigHolder()
    }
}
