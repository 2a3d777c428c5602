package app.hopper.positions

import dialog.DialogResult

/**
 * Stateless singleton usable wherever a (DialogResult) -> Unit callback is required.
 */
object NoOpConsumer13 : (DialogResult) -> Unit {
    // Intentionally ignores the result.
    override fun invoke(dialogResult: DialogResult) {
    }
}
