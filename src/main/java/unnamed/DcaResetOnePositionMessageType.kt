/*
 * A TypeToken subclass that captures HopperCommonMessageResponse as a Gson-readable Type.
 */
package unnamed

import com.google.gson.reflect.TypeToken

internal class DcaResetOnePositionMessageType: TypeToken<HopperCommonMessageResponse>()
