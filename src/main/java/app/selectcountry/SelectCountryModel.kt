/*
 * Holds one country entry's name, image and code as mutable properties.
 */
package app.selectcountry

data class SelectCountryModel(var name: String, var image: String, var code: String)
