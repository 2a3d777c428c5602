/*
 * Dismiss handler for the remove error dialog; it ignores the result.
 */
package com.mellavel.screens.main_tab.positions.detail_screens.open_detail.screen

import dialog.DialogResult

internal val RemoveDismissListener: (DialogResult) -> Unit = { }
