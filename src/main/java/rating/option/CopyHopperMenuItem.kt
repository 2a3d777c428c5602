/*
 * Holds one menu entry: a numeric code plus a title and description.
 */
package rating.option

class CopyHopperMenuItem(
    val code: Int,
    val title: String,
    val description: String
)
