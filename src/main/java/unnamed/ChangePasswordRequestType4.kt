/*
 * Fixes HopperCommonMessageResponse as a Gson target type through TypeToken subclassing.
 */
package unnamed

import com.google.gson.reflect.TypeToken

class ChangePasswordRequestType4 : TypeToken<HopperCommonMessageResponse>() {}
