/*
 * Dialog callback that calls the fragment's reservePosition only for an ACTION_TAPPED result;
 * every other result is ignored.
 */
package app.openposition

import dialog.DialogResult

class TapReserveListener(private val overview: PositionOverviewFragment) : (DialogResult) -> Unit {
    override fun invoke(result: DialogResult) {
        onActionTapped(result)
    }

    fun onActionTapped(result: DialogResult) {
        if (result === DialogResult.ACTION_TAPPED) {
            overview.reservePosition()
        }
    }
}
