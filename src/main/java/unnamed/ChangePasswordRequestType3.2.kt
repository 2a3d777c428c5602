package unnamed

import com.google.gson.reflect.TypeToken

/**
 * Subclassing TypeToken keeps the generic response type available to Gson at runtime.
 */
class ChangePasswordRequestType3 : TypeToken<HopperCommonMessageResponse>() {}
