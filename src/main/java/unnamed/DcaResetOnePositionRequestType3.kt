/*
 * Captures HopperCommonMessageResponse as a reflective Type, so Gson can deserialize into it.
 */
package unnamed

import com.google.gson.reflect.TypeToken

internal class DcaResetOnePositionRequestType3: TypeToken<HopperCommonMessageResponse>()
