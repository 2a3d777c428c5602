package app.openposition

import dialog.DialogResult

// Ignores the dialog result.
val NoOpResultHandler: (DialogResult) -> Unit = { _ -> }
