/*
 * Holds one setting's name and value as nullable, mutable strings.
 */
package edithopper.setting

class SettingPair(settingName: String, settingValue: String) {
    var settingName: String? = settingName
    var settingValue: String? = settingValue
}
