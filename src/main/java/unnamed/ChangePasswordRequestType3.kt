/*
 * TypeToken subclass that hands Gson HopperCommonMessageResponse's type for fromJson calls.
 */
package unnamed

import com.google.gson.reflect.TypeToken

internal class ChangePasswordRequestType3: TypeToken<HopperCommonMessageResponse>() {
}
