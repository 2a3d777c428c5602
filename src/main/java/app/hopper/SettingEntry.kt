/*
 * Immutable pair of a setting key and its integer value.
 */
package app.hopper

class SettingEntry(val key: String, val value: Int)
