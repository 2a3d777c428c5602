/*
 * As a data class, two items with equal text and link compare equal.
 */
package app.connect

data class HowToConnectItem(val text: String, val link: String)
