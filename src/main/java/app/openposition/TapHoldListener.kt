/*
 * Dialog callback that calls the fragment's holdPosition only for an ACTION_TAPPED result; every
 * other result is ignored.
 */
package app.openposition

import dialog.DialogResult

class TapHoldListener(private val overview: PositionOverviewFragment) : (DialogResult) -> Unit {
    override fun invoke(result: DialogResult) {
        onActionTapped(result)
    }

    fun onActionTapped(result: DialogResult) {
        if (result === DialogResult.ACTION_TAPPED) {
            overview.holdPosition()
        }
    }
}
