/*
 * Holds the text, image resource id and row kind for one BaseConfigAdapter row.
 */
package app.baseconfig

data class BaseConfigModel(
        val title: String,
        val description: String,
        val image: Int,
        val viewType: Int

)
