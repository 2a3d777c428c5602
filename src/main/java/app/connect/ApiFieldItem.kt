/*
 * Pairs a settings key with its display model and help text.
 */
package app.connect

import app.onboarding.model.TitleValueItem

class ApiFieldItem(
    val key: String,
    val model: TitleValueItem,
    val info: String
)
