/*
 * TypeToken subclass that fixes HopperCommonMessageResponse as the Gson target type.
 */
package unnamed

import com.google.gson.reflect.TypeToken

class TakeProfitType2 : TypeToken<HopperCommonMessageResponse>()
