/*
 * A second Gson type token that captures HopperCommonMessageResponse for deserialization.
 */
package unnamed

import com.google.gson.reflect.TypeToken

class DownloadItemResponseType2 : TypeToken<HopperCommonMessageResponse>() {}
