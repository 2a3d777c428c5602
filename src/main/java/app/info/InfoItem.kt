/*
 * Holds an info entry's numeric code, title and description as read-only values.
 */
package app.info

class InfoItem( val code: Int, val title: String, val description: String)
