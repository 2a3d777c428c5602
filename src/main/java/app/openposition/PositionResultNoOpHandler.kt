package app.openposition

import dialog.DialogResult

// Ignores the dialog result.
val PositionResultNoOpHandler: (DialogResult) -> Unit = {}
