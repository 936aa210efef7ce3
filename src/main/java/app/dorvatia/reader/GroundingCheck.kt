package app.dorvatia.reader

import kotlin.math.abs

/**
 * Deterministic groundedness checks.
 *
 * Comparison is on CONTENT, not grammar: stopwords, unit tokens, tokens with
 * digits and plurals are normalized away. A flag means the ingredient's
 * content (name or quantity+unit) was not found in the source text.
 */
object GroundingCheck {

    private val stop = setOf(
        "a", "an", "the", "of", "and", "or", "to", "in", "for", "with", "at",
        "on", "as", "is", "are", "from", "into", "about", "optional", "your",
        "you", "it", "be", "if", "add", "then",
    )
    private val units = setOf(
        "cup", "cups", "c", "tsp", "teaspoon", "teaspoons", "tbsp", "tbl",
        "tablespoon", "tablespoons", "lb", "lbs", "pound", "pounds", "oz",
        "ounce", "ounces", "g", "kg", "ml", "l", "pkg", "pkgs", "pk",
        "package", "packages", "can", "cans", "stick", "sticks", "clove",
        "cloves", "pinch", "dash",
    )

    /** Result for a single ingredient line: which content words have no support. */
    class LineResult(
        val line: String,
        val missingWords: List<String>,
        val unmatchedQuantities: List<String>,
    ) {
        val grounded: Boolean get() = missingWords.isEmpty() && unmatchedQuantities.isEmpty()
    }

    /**
     * The slash is kept so "1/2" stays one token. Periods split, so "1.5" becomes "1" and "5".
     */
    private fun words(s: String): List<String> =
        s.lowercase().replace(Regex("[^a-z0-9/\\s]"), " ").split(Regex("\\s+"))
            .filter { it.isNotBlank() }

    private fun stem(w: String): String = when {
        // The "ies" case must come first, so "berries" becomes "berry" rather than "berrie".
        w.length > 4 && w.endsWith("ies") -> w.dropLast(3) + "y"
        w.length > 3 && w.endsWith("es") -> w.dropLast(2)
        w.length > 3 && w.endsWith("s") -> w.dropLast(1)
        else -> w
    }

    /** Content-bearing tokens: not stopwords, not units, no digits, stemmed. */
    private fun contentTokens(s: String): List<String> =
        words(s).filter { it !in stop && it !in units && it.none(Char::isDigit) }.map(::stem)

    /** Fuzzy token match: words of 5+ letters may differ by a single edit. */
    private fun near(a: String, b: String): Boolean {
        if (a == b) return true
        if (a.length < 5 || b.length < 5) return false
        if (abs(a.length - b.length) > 1) return false
        // Walk both words, allowing one substitution, insertion or deletion.
        var i = 0
        var j = 0
        var edits = 0
        while (i < a.length && j < b.length) {
            if (a[i] != b[j]) {
                if (++edits > 1) return false
                // When a is longer, treat the mismatch as a deletion from a and compare the same b
                // character again.
                if (a.length > b.length) {
                    i++
                    continue
                }
                // Here a is never longer than b: equal lengths advance both (substitution), a
                // shorter a advances only j (insertion).
                if (b.length <= a.length) i++
            } else {
                i++
            }
            j++
        }
        // Unread tail characters count as edits. For "tomato" vs "tomatoe" the loop ends with one
        // b character left, so they match.
        return edits + (a.length - i) + (b.length - j) <= 1
    }

    /** (number, canonical unit) pairs that have both digits and a known unit. */
    private fun quantityPairs(s: String): Set<Pair<String, String>> {
        val toks = words(s)
        val out = mutableSetOf<Pair<String, String>>()
        for (i in 0 until toks.size - 1) {
            val n = toks[i]
            // The number must sit directly before the unit. In "1 1/2 cups" only ("1/2", "cup") is
            // taken.
            if (n.any(Char::isDigit) && toks[i + 1] in units) {
                out += n to normUnit(toks[i + 1])
            }
        }
        return out
    }

    private fun normUnit(u: String): String = when (u) {
        "tbl", "tbsp", "tablespoon", "tablespoons" -> "tablespoon"
        "tsp", "teaspoon", "teaspoons" -> "teaspoon"
        "c", "cup", "cups" -> "cup"
        "lb", "lbs", "pound", "pounds" -> "lb"
        "pkg", "pkgs", "pk", "package", "packages" -> "pkg"
        else -> u.removeSuffix("s")
    }

    /**
     * Check one ingredient note line against the source text.
     */
    fun checkLine(line: String, source: String): LineResult {
        val sourceTok = contentTokens(source)
        val missing = contentTokens(line)
            .filter { tok -> sourceTok.none { st -> near(st, tok) } }
            .distinct()

        val sourceQty = quantityPairs(source)
        val linePairs = quantityPairs(line)
        // Units are normalized first, so "2 tbsp" matches "2 tablespoons", but the numbers must
        // match as written.
        val unmatchedQty = linePairs
            .filter { it !in sourceQty }
            .map { "${it.first} ${it.second}" }
        return LineResult(line, missing, unmatchedQty)
    }

    /**
     * Fraction of the step's content words that appear in the source.
     */
    fun stepSupport(step: String, source: String): Double {
        val toks = contentTokens(step)
        // A step with no content words counts as fully supported.
        if (toks.isEmpty()) return 1.0
        val src = contentTokens(source)
        var hit = 0
        for (t in toks) if (src.any { near(it, t) }) hit++
        return hit.toDouble() / toks.size
    }

    /**
     * Yield is supported only when the source carries explicit serving/yield
     * language AND every number in the yield appears as a standalone number
     * in the source.
     */
    fun yieldSupported(yieldText: String, source: String): Boolean {
        val s = source.lowercase()
        if (!s.contains(Regex("serve|yield|makes|servings"))) return false
        for (n in Regex("\\d+").findAll(yieldText).map { it.value }) {
            // The lookarounds stop "2" matching inside "12". n is digits only, so it needs no
            // escaping.
            if (!Regex("(?<!\\d)$n(?!\\d)").containsMatchIn(s)) return false
        }
        // Serving language alone is not enough. A yield with no digits is rejected.
        return Regex("\\d+").containsMatchIn(yieldText)
    }
}
