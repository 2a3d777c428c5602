package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

typealias HopperAPICallback<T> = (T?, HopperAPIError?) -> Unit
