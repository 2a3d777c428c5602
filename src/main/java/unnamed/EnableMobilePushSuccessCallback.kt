/*
 * Adapts a HopperAPICallback<String> into a success callback, which passes data.data with a null
 * error.
 */
package unnamed

internal class EnableMobilePushSuccessCallback(val callback: HopperAPICallback<String>) : (HopperCommonMessageResponse) -> Unit {
    override fun invoke(data: HopperCommonMessageResponse) {
        callback(data.data, null)
    }
}
