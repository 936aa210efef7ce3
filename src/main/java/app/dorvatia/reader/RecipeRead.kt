package app.dorvatia.reader

/** One structured reading of a recipe, before it is saved. Ingredient lines that the
 *  checks could not confirm start with "⚠ ". */
class RecipeRead(
    val name: String?,
    val category: String,
    val yieldText: String,
    val ingredients: List<String>?,
    val steps: List<String>?,
) {
    /** Plain-language notes of what to check against the original photo. */
    var checkNotes: List<String> = emptyList()
    /** How many ingredient lines are marked ⚠. */
    var unverifiedCount: Int = 0
    /** Ingredient words the photo's text does not contain. */
    var missing: List<String> = emptyList()
}
