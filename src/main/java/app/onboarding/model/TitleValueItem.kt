package app.onboarding.model

/**
 * Holds a title, an editable value and an icon resource.
 **/
class TitleValueItem(val title: String, var value: String, val iconRes: Int)
