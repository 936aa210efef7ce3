package app.dorvatia.reader

/**
 * Word-overlap heuristics for the local reader cross-check: finds printed direction lines
 * the grounded steps don't cover, and flags printed quantities the vision reader mangled.
 */
object ReaderCrossCheck {

    private val verbs = setOf(
        "preheat", "mix", "stir", "bake", "whisk", "add", "pour", "grease", "cool",
        "combine", "beat", "fold", "chill", "refrigerate", "spread", "drizzle", "melt",
        "cook", "boil", "simmer", "line", "remove", "transfer", "sprinkle", "serve",
        "cut", "slice", "blend", "cream", "set", "place", "cover", "let", "bring",
        "reduce", "toss", "coat", "press", "roll", "knead", "brush", "spray", "heat",
        "sift",
    )
    private val units = setOf(
        "cup", "cups", "c", "tsp", "teaspoon", "teaspoons", "tbsp", "tablespoon",
        "tablespoons", "lb", "lbs", "pound", "pounds", "oz", "ounce", "ounces",
        "g", "kg", "ml", "l",
    )
    private val stop = setOf(
        "a", "an", "the", "of", "and", "or", "to", "in", "for", "with", "at", "on",
        "as", "is", "are", "from", "into", "optional",
    )

    // Unicode fraction glyphs spelled out as plain fractions.
    private val FRACTION_GLYPHS = mapOf(
        '¼' to "1/4", '½' to "1/2", '¾' to "3/4", '⅓' to "1/3", '⅔' to "2/3", '⅛' to "1/8",
    )

    /**
     * Lowercases and keeps digits, '/', '%', '@' and fraction glyphs, so "1/2" stays one token and
     * garbled marks survive to be matched later.
     */
    private fun words(s: String): List<String> =
        s.lowercase()
            .replace(Regex("[^\\p{L}\\p{N}/\\s%@¼½¾⅓⅔⅛]"), " ")
            .split(Regex("\\s+"))
            .filter { it.isNotBlank() }

    private fun contentWords(s: String): List<String> =
        words(s).filterNot {
            // Digits, units, stop words and single letters are dropped, so lines are compared on
            // ingredient and dish words only.
            it in stop || it in units || it.any { c -> c.isDigit() } || it.length <= 1
        }

    /**
     * Printed direction statements: sentences at least 30 characters long, taken from lines
     * of at least that length, that contain a cooking verb anywhere.
     */
    fun directionCandidates(ocrText: String): List<String> =
        ocrText.lines()
            .flatMap { line ->
                val l = line.trim()
                // Lines under 30 characters are dropped before splitting, so a short line never
                // yields a sentence even if it holds a verb.
                if (l.length < 30) emptyList()
                else l.split(Regex("(?<=[.!?])\\s+")).map { it.trim() }
            }
            .filter { sentence ->
                sentence.length >= 30 &&
                    words(sentence).any { it in verbs }
            }

    /**
     * Printed direction lines with no matching grounded step. A line counts as covered when
     * its step support against [reference] is at least 0.8.
     */
    fun uncoveredDirections(ocrText: String, reference: String): List<String> =
        directionCandidates(ocrText)
            .filter { GroundingCheck.stepSupport(it, reference) < 0.8 }

    /**
     * Value.unit is "" when a fraction glyph has no unit after it.
     */
    sealed class Qty {
        data class Value(val text: String, val unit: String) : Qty()
        object Unreadable : Qty()
    }

    // Abbreviation normalized so "tsp" and "teaspoon" agree.
    private fun normUnit(u: String): String {
        // The plural "s" is removed first: "cups" → "cup", "lbs" → "lb", "teaspoons" → "teaspoon".
        val base = u.removeSuffix("s")
        return when (base) {
            "c" -> "cup"
            "tsp" -> "teaspoon"
            "tbsp" -> "tablespoon"
            else -> base
        }
    }

    // Vision readers sometimes replace a garbled number glyph with a stray letter or symbol
    // ("Y tsp vanilla"); treated as a garbled quantity when one leads a unit.
    private val GARBLED_MARK = Regex("^([áàâä@%]|[YyVv][0-9a-z]?)$")

    /**
     * A quantity like "2 tsp" / "1/2 cup" / "½ oz" on an ingredient line.
     * Returns null for quantity-less lines ("salt to taste"), [Qty.Unreadable] when a garbled
     * mark stands before the first unit, or the quantity otherwise.
     */
    fun lineQuantity(line: String): Qty? {
        val w = words(line)
        // Only the first unit or fraction glyph on the line decides the result; later quantities
        // are never examined.
        for (i in w.indices) {
            // A number glued to its unit, e.g. "2tsp" or "1/2cup".
            val glued = Regex("^(\\d+(?:[ /]\\d+)?)([a-z]+)$").find(w[i])
            if (glued != null && glued.groupValues[2] in units) {
                return Qty.Value(glued.groupValues[1], normUnit(glued.groupValues[2]))
            }
            val isUnit = w[i] in units || w[i] == "tsp" || w[i] == "tbsp"
            if (!isUnit) {
                // A word carrying a fraction glyph is the quantity itself; the next word may be its unit.
                if (w[i].any { it in FRACTION_GLYPHS }) {
                    // "½" becomes "1/2". A glyph word seen before any unit returns here, ahead of
                    // a later unit.
                    val num = w[i].map { FRACTION_GLYPHS[it] ?: it.toString() }.joinToString("")
                    val unit = if (i + 1 < w.size && w[i + 1] in units) normUnit(w[i + 1]) else ""
                    // A whole number just before the glyph makes a mixed number: "2 ½ cups" → "2 1/2".
                    val whole = if (i >= 1 && w[i - 1].all { it.isDigit() }) "${w[i - 1]} " else ""
                    return Qty.Value(whole + num, unit)
                }
                continue
            }
            // A unit with nothing before it means the line carries no quantity.
            if (i == 0) return null
            val prev = w[i - 1]
            // A word before the unit with neither digits nor fraction glyphs is a quantity
            // only when it reads as a garbled mark.
            if (prev.none { it.isDigit() } && prev.none { it in FRACTION_GLYPHS }) {
                return if (GARBLED_MARK.matches(prev)) Qty.Unreadable else null
            }
            val num = prev.map { FRACTION_GLYPHS[it] ?: it.toString() }.joinToString("")
            // A whole number two words back makes a mixed number: "2 1/2 cups" → text "2 1/2",
            // unit "cup".
            val whole = if (i >= 2 && w[i - 2].all { it.isDigit() }) "${w[i - 2]} " else ""
            return Qty.Value(whole + num, normUnit(w[i]))
        }
        return null
    }

    private fun normalizeQty(s: String): String = s.replace(" ", "").replace("½", "1/2")

    /**
     * Decimal value of a whole number, simple fraction or mixed number ("2 1/2"), or null when
     * the text isn't one.
     */
    private fun decimalValue(s: String): Double? {
        val parts = s.split(" ")
        if (parts.size == 2 && "/" in parts[1]) {
            return decimalValue(parts[0])?.let { w -> decimalValue(parts[1])?.let { w + it } }
        }
        Regex("^(\\d+)?/?(\\d+)?$").find(s) ?: return null
        return try {
            when {
                "/" in s -> {
                    val (n, d) = s.split("/")
                    // A zero denominator gives null rather than Infinity.
                    if (d.toDouble() == 0.0) null else n.toDouble() / d.toDouble()
                }
                else -> s.toDouble()
            }
        } catch (e: Exception) {
            null
        }
    }

    private val SECTION_WORDS = setOf(
        "glaze", "frosting", "icing", "topping", "sauce", "filling", "streusel", "crust",
        "marinade", "dressing", "dough", "syrup", "ganache", "crumb", "crumble", "meringue",
        "coulis", "compote", "caramel",
    )

    /**
     * Whole printed lines that look like recipe titles. A line qualifies when it is short
     * (2–6 words), capitalized throughout except for connectives, free of digits, section
     * words, units, verbs and headings, and contains at most one connective (including
     * French determiners).
     */
    fun titleCandidates(text: String): List<String> {
        val stopWords = setOf("and", "or", "of", "with", "the", "a", "an", "de", "le", "la")
        val knownHeadings = setOf(
            "ingredients",
            "ingredient",
            "directions",
            "direction",
            "method",
            "instructions",
            "instruction",
            "notes",
            "note",
        )
        return text.lines().mapNotNull { line ->
            val l = line.trim().removeSuffix(":")
            // Tokens are split on whitespace only, so attached punctuation ("Cake,") keeps a word
            // from matching the lists below.
            val tokens = l.split(Regex("\\s+")).filter { it.isNotBlank() }
            val w = tokens.map { it.lowercase() }
            if (w.size !in 2..6) return@mapNotNull null
            if (l.any { it.isDigit() }) return@mapNotNull null
            if (w.any {
                    it in knownHeadings ||
                        it in SECTION_WORDS ||
                        it in units ||
                        it in verbs
                }
            ) return@mapNotNull null
            // Two connectives, as in "Pie of the Day", reject the line; "Salt and Pepper Shrimp"
            // passes, "Cream Cheese Pie" fails on the verb "cream".
            if (w.count { it in stopWords } > 1) return@mapNotNull null
            // Connectives may be lowercase; every other token must start with a capital.
            if (!tokens.zip(w).all { (raw, low) -> low in stopWords || raw.first().isUpperCase() }) {
                return@mapNotNull null
            }
            l
        }
    }

    /**
     * The first printed title candidate with at least two content words of which fewer than
     * half appear in [cardName], or null when there is none.
     */
    fun mismatchedPrintedTitle(text: String, cardName: String): String? {
        val card = contentWords(cardName).toSet()
        return titleCandidates(text).firstOrNull { title ->
            val names = contentWords(title)
            // count * 2 < size means strictly under half: 2 shared words of 4 is not a mismatch, 1
            // of 4 is.
            names.size >= 2 && names.count { it in card } * 2 < names.size
        }
    }

    /**
     * Indices of [cardIngredients] lines whose quantity no matching printed line confirms:
     * a printed line sharing at least two content words shows the same unit with a different
     * amount, or an unreadable quantity, and no such line shows the same amount.
     */
    fun unconfirmedQuantityLines(
        ocrText: String,
        cardIngredients: List<String>,
    ): Set<Int> {
        if (ocrText.isBlank()) return emptySet()
        // Printed lines under 5 characters are ignored.
        val printed = ocrText.lines().map { it.trim() }.filter { it.length >= 5 }
        return cardIngredients.mapIndexedNotNull { i, raw ->
            val card = raw.trimStart('\u26A0', ' ')
            // Card lines without a quantity are never flagged.
            val expected = lineQuantity(card) ?: return@mapIndexedNotNull null
            val cardWords = contentWords(card).toSet()
            // A printed match needs two shared content words, so a card line with fewer could
            // never match.
            if (cardWords.size < 2) return@mapIndexedNotNull null
            var matched = false
            var exactMatch = false
            // A mangling is evidenced by a line whose printed quantity disagrees IN VALUE
            // (same unit, different amount) or reads as unreadable — "2 Yz c" for "2 1/2 c".
            var evidence = false
            // Example: card "2 1/2 cups bread flour" and printed "2 Yz c bread flour" share
            // "bread" and "flour"; the printed quantity reads Unreadable, so the line is flagged.
            for (line in printed) {
                if (contentWords(line).count { it in cardWords } < 2) continue
                matched = true
                // A matched line with no quantity still sets matched but adds no evidence.
                val q = lineQuantity(line) ?: continue
                when {
                    q is Qty.Unreadable -> evidence = true
                    // Different units ("1 cup" against "8 oz") count as neither agreement nor
                    // evidence.
                    q is Qty.Value && expected is Qty.Value && q.unit == expected.unit ->
                        if (qtyEquals(q.text, expected.text)) exactMatch = true else evidence = true
                }
            }
            // One printed line with the same amount outweighs any number of disagreeing lines.
            if (matched && !exactMatch && evidence) i else null
        }.toSet()
    }

    private fun qtyEquals(a: String, b: String): Boolean {
        val na = normalizeQty(a)
        val nb = normalizeQty(b)
        // Text equality comes first, then numeric equality within 0.001, so "1/2" equals "2/4".
        // The values are taken with the spaces kept, so "2 1/2" is read as 2.5, not as 21/2.
        if (na == nb) return true
        val va = decimalValue(a)
        val vb = decimalValue(b)
        if (va == null || vb == null) return false
        return kotlin.math.abs(va - vb) < 0.001
    }
}
