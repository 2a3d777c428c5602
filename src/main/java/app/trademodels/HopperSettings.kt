/*
 * Mutable settings entry made of a type, up to three string values, several UI state flags, a hint
 * and a description.
 */
package app.trademodels

class HopperSettings(
    type: String,
    var primaryValue: String?,
    var secondaryValue: String?,
    var tertiaryValue: String?,
    var enabled: Boolean,
    var selected: Boolean,
    var checked: Boolean,
    var visible: Boolean,
    var expanded: Boolean,
    var editable: Boolean,
    var hint: String?,
    var description: String?
) {
    var type: String? = type
}
