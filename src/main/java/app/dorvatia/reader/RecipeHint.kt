package app.dorvatia.reader

/**
 * Local heuristic: is this blob plausibly recipe text? Scores cheap lexical and numeric
 * signals.
 */
object RecipeHint {

    /** At/above this score the text counts as a confidently recognized recipe. */
    const val AUTO_SAVE_MIN_SCORE = 4

    // "tbl" also counts as a tablespoon abbreviation.
    private val words = listOf(
        "cup", "cups", "tsp", "tbsp", "tbl", "teaspoon", "tablespoon", "ingredients",
        "bake", "baking", "oven", "preheat", "minutes",
        "stir", "mix", "flour", "sugar", "salt", "butter", "eggs", "egg",
        "oil", "water", "oz", "lb", "lbs", "grams", "directions", "method",
        "serves", "yield", "chopped", "pinch", "cream", "pepper",
    )

    private val fraction = Regex("\\b\\d+\\s*/\\s*\\d+\\b") // 1/2, 3/4, etc.

    /** Relevance score: count of recipe-associated words + fraction patterns (capped at 3). */
    fun score(text: String): Int {
        if (text.isBlank()) return 0
        val lower = text.lowercase()
        // Tokens go into a set, so a repeated word scores once. Digits and punctuation split
        // words, so "2cups" still yields "cups".
        val tokens = lower.split(Regex("[^a-z]+")).toSet()
        val wordHits = words.count { it in tokens }
        // The cap keeps fractions alone at 3, below AUTO_SAVE_MIN_SCORE. Example: "1/2 cup sugar,
        // 2 cups flour" scores 4 words plus 1 fraction, for 5.
        val fractionHits = fraction.findAll(text).count().coerceAtMost(3)
        return wordHits + fractionHits
    }

    /** Human-readable label for the level of confidence. */
    fun label(score: Int, hadText: Boolean): String = when {
        // Checked from the highest score down. Scores 4 and 5 pass isRecipeCandidate but are still
        // labelled "Might be a recipe".
        score >= AUTO_SAVE_MIN_SCORE + 2 -> "Looks like a recipe (recipe words found)"
        score >= 3 -> "Might be a recipe"
        hadText -> "Text found, few recipe words"
        else -> "No printed text found (handwriting may not show up here)"
    }

    /** Convenience: is this confidently a recipe worth surfacing a hint for? */
    fun isRecipeCandidate(score: Int): Boolean = score >= AUTO_SAVE_MIN_SCORE
}
