/*
 * Immutable holder of a title, a description and an integer position, with no behavior of its own.
 */
package app.model3

class AdvancedConfigMenuItem(
        val title: String,
        val description: String,
        val position: Int
)
