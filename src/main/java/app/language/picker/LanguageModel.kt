/*
 * Describes one language in the picker, and isSelected can change so the adapter can toggle
 * selection in place.
 */
package app.language.picker

data class LanguageModel(
    val name: String,
    val code: String,
    val image: String,
    var isSelected: Boolean = false
) {

    override fun toString(): String {
        return "LanguageModel(name=$name, code=$code, image=$image, isSelected=$isSelected)"
    }

}
