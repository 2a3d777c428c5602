package app.onboarding.model

/**
 * Holds a title, an editable value and the view type of its row.
 **/
class TitleValueItem(val title: String, var value: String, val viewType: Int)
