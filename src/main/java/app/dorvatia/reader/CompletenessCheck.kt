package app.dorvatia.reader

/** Pure, offline, deterministic heuristics that catch the ways a reading can be partly
 *  missing. Each check answers "does the photo's own text contain something the reading
 *  failed to keep?" - it never sees image-only content (e.g. amounts shown only as icons). */
object CompletenessCheck {
    private val units = setOf(
        "cup","cups","c","tsp","teaspoon","teaspoons","tbsp","tablespoon","tablespoons",
        "lb","lbs","pound","pounds","oz","ounce","ounces","g","kg","ml","l",
        "pkg","pkgs","package","packages","can","cans","stick","sticks","clove","cloves",
        "pinch","dash")
    private val sectionWords = setOf(
        "glaze","frosting","icing","topping","sauce","filling","streusel","crust","marinade",
        "dressing","dough","syrup","ganache","crumb","crumble","meringue","coulis","compote","caramel")
    private val verbs = setOf(
        "preheat","mix","stir","bake","whisk","add","pour","grease","cool","combine","beat","fold",
        "chill","refrigerate","spread","drizzle","melt","cook","boil","simmer","line","remove",
        "transfer","sprinkle","serve","cut","slice","blend","cream","set","place","cover","let",
        "bring","reduce","toss","coat","press","roll","knead","brush","spray","heat","sift")

    /**
     * Keeps letters, digits and '/' so "1/2" stays one token. Other characters split words, so
     * "1-1/2" becomes "1" and "1/2".
     */
    private fun words(s: String): List<String> =
        s.lowercase().replace(Regex("[^a-z0-9/\\s]"), " ").split(Regex("\\s+")).filter { it.isNotBlank() }

    private fun normUnit(u: String): String {
        val map = mapOf("cups" to "cup","c" to "cup","tsp" to "teaspoon","teaspoons" to "teaspoon",
            "tbsp" to "tablespoon","tablespoons" to "tablespoon","lbs" to "lb","pound" to "lb",
            "pounds" to "lb","packages" to "package","pkg" to "package","pkgs" to "package")
        // Unmapped plurals just drop a trailing "s": "cloves" becomes "clove" and "cans" becomes
        // "can". Codes such as "oz", "g" and "ml" pass through unchanged.
        return map[u] ?: u.removeSuffix("s")
    }

    /** Amount+unit pairs like "1 cup"; "2 1/2 cups" contributes its trailing "1/2 cup". Only
     *  units in [units] count. */
    fun quantityTokens(text: String): Set<String> {
        val w = words(text)
        val out = mutableSetOf<String>()
        // The last word is never read as an amount because it has no following unit. Empty text
        // gives an empty range.
        for (i in 0 until w.size - 1) {
            val amount = w[i]
            val hasDigit = amount.any { it.isDigit() }
            // The amount only needs one digit. In "2 1/2 cups" the "2" is followed by "1/2", not a
            // unit, so only "1/2 cup" is kept.
            if (hasDigit && units.contains(w[i + 1])) out += "$amount ${normUnit(w[i + 1])}"
        }
        return out
    }

    /** Section words found in lines that read like a section heading: 3-40 characters in
     *  all caps (e.g. "GLAZE"), or a short line of 1-5 words with no digits. */
    fun sectionHeaders(text: String): Set<String> {
        val out = mutableSetOf<String>()
        for (raw in text.lines()) {
            val l = raw.trim()
            if (l.isEmpty()) continue
            val wc = words(l).size
            val allCapsHeading = (3..40).contains(l.length) && wc in 1..4 &&
                l == l.uppercase() && l.any { it.isLetter() }
            // No colon is required: any digit-free line of 1-5 words qualifies.
            val shortHeading = wc in 1..5 && l.removeSuffix(":").length <= 40 &&
                l.all { !it.isDigit() }
            if (allCapsHeading || shortHeading) {
                // Only known section words are kept, so "FOR THE GLAZE:" yields just "glaze".
                out += words(l).filter { sectionWords.contains(it) }
            }
        }
        return out
    }

    /** Direction entries that look like a section title rather than an instruction: no
     *  action verb, short, and no digits. */
    fun headingLikeSteps(steps: List<String>): List<String> =
        steps.filter { s ->
            val w = words(s)
            w.size in 1..6 &&
                w.none { verbs.contains(it) } &&
                !s.any { it.isDigit() }
        }

    /** Ingredient lines with no digit, fraction sign or amount phrase such as "to taste". */
    fun quantityLessIngredients(ingredients: List<String>): List<String> =
        ingredients.filter { ing ->
            val core = ing.trimStart('⚠',' ')
            core.none { it.isDigit() } &&
                !core.contains(Regex("[¼½¾⅓⅔⅛]|to taste|pinch|dash|as needed|optional", RegexOption.IGNORE_CASE))
        }

    /** All checks, comparing the free-text gap-scan [ocrText] against the final reading. */
    fun compare(ocrText: String, name: String?, ingredients: List<String>, steps: List<String>): List<String> {
        // Without photo text there is nothing to compare, so no findings are returned.
        if (ocrText.isBlank()) return emptyList()
        val findings = mutableListOf<String>()
        // The name is included so words in the title also count as present in the reading.
        val reading = (listOfNotNull(name) + ingredients + steps).joinToString("\n")

        // 1. Amounts in the photo text that are absent from the reading.
        val ocrQ = quantityTokens(ocrText)
        val readQ = quantityTokens(reading)
        val missingQ = ocrQ - readQ
        // At least 4 amounts, at least 2 missing, and at least a third missing. For example, 2 of
        // 6 missing is flagged (6 >= 6), but 2 of 9 is not (6 < 9).
        if (ocrQ.size >= 4 && missingQ.size >= 2 && missingQ.size * 3 >= ocrQ.size) {
            findings += "The quick text scan of the photo found amounts that are not in this reading (" +
                missingQ.take(4).joinToString(", ") + (if (missingQ.size > 4) ", ..." else "") +
                "). Part of the recipe may be missing - check the original photo."
        }

        // 2. Section headers in the photo text that never appear in the reading.
        val readWords = words(reading).toSet()
        // This matches whole words anywhere in the reading. A step mentioning "glaze" therefore
        // counts as covering a GLAZE section.
        val missingSections = sectionHeaders(ocrText)
            .filter { it !in readWords }
        if (missingSections.isNotEmpty()) {
            findings += "The photo's text has a section that is not in this reading: " +
                missingSections.take(3).joinToString(", ") +
                ". Its ingredients and directions may be missing - check the original photo."
        }

        // 3. Step entries that are really section titles.
        val headingSteps = headingLikeSteps(steps)
        // This fires only when at most one step reads like an instruction. For example, 2
        // heading-like steps out of 3 is flagged, but 2 out of 4 is not.
        if (headingSteps.isNotEmpty() && steps.size <= headingSteps.size + 1) {
            findings += "Direction line(s) look like section headings, not instructions (" +
                headingSteps.take(2).joinToString("; ") { "\"$it\"" } +
                "). The real directions may be missing - check the original photo."
        }

        // 4. Directions present in the photo text but missing from the final reading.
        val uncovered = ReaderCrossCheck.uncoveredDirections(ocrText, reading)
        if (uncovered.isNotEmpty()) {
            findings += "The quick text scan of the photo found direction(s) that are not in this reading " +
                "(for example \"${uncovered.first().take(80)}\"). Part of the method may be missing - check the original photo."
        }

        // 5. Recipe name differs from a title printed in the photo text.
        if (name != null) {
            ReaderCrossCheck.mismatchedPrintedTitle(ocrText, name)?.let { printed ->
                findings += "The photo's text appears to name this recipe \"$printed\", but the reading titled it differently - check the name against the original photo."
            }
        }

        // 6. Ingredient lines that lost their amount.
        val blank = quantityLessIngredients(ingredients)
        if (blank.isNotEmpty()) {
            findings += "${blank.size} ingredient line(s) have no amount (for example \"${blank.first()}\"). The amount may not have been read - check the original photo."
        }
        return findings
    }
}
