package unnamed

import com.google.gson.reflect.TypeToken

/**
 * Subclassing keeps the HopperCommonMessageResponse type available to Gson at runtime.
 */
class ResetHopperRequest1Token3 : TypeToken<HopperCommonMessageResponse>()
