/*
 * Holds a single title string and has no other state or behavior.
 */
package app.model4

class TitleItem(val title: String)
