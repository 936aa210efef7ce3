package app.dorvatia.reader

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Spots quantity fragments the OCR probably misread, e.g. "Y cup butter", "%  oz. cream",
 * "I/8 tsp salt". Report-only: this never edits text.
 */
object QuantityCheck {

    /**
     * Spliced into the patterns as raw regex and followed by \b, so it must stay a single
     * non-capturing group.
     */
    private const val UNIT =
        "(?:cups?|tsps?|teaspoons?|tbsps?|tablespoons?|oz|ounces?|lbs?|pounds?|grams?|kg|ml|" +
            "liters?|litres?|quarts?|pints?|gallons?|sticks?|cans?|packages?|pkgs?|cloves?|" +
            "pinch(?:es)?|dash(?:es)?)"

    /** A lone y/v standing where the "1/2" quantity should be, directly before a unit. */
    private val GARBLED_FRACTION = Regex(
        """(?<![\p{L}\p{N}/%.\-])[YyVv](?:[0-9]|[a-z])?(?![\p{L}\p{N}/])\s+(?=$UNIT\b)""",
        RegexOption.IGNORE_CASE,
    )

    /** A percent sign standing where a quantity belongs ("% oz. cream"). */
    private val PERCENT_AS_QUANTITY = Regex(
        """(?<![0-9])(?<![\p{L}])%\s*(?:of\s+)?(?:an?\s+)?(?=$UNIT\b)""",
        RegexOption.IGNORE_CASE,
    )

    /** Lookalike glyphs inside an otherwise numeric fraction: l/8, I\8, 1/O cup. */
    private val SLASH_LOOKALIKE = Regex(
        """(?<![\p{L}\p{N}])(?:[lI|][/\\]\s?[0-9](?![0-9])|[0-9]\s?/\s?[lIOZ](?![\p{L}\p{N}]))""",
    )

    /**
     * end is exclusive and can include whitespace a pattern consumed before the unit, while text
     * is trimmed: for "Y cup", start 0, end 2, text "Y".
     */
    data class Hit(val start: Int, val end: Int, val text: String, val reason: String)

    fun scan(text: String): List<Hit> {
        val hits = mutableListOf<Hit>()
        GARBLED_FRACTION.findAll(text).forEach {
            hits += Hit(it.range.first, it.range.last + 1, it.value.trim(), "garbled fraction before a unit")
        }
        PERCENT_AS_QUANTITY.findAll(text).forEach {
            hits += Hit(it.range.first, it.range.last + 1, it.value.trim(), "percent sign used as a quantity")
        }
        SLASH_LOOKALIKE.findAll(text).forEach {
            hits += Hit(it.range.first, it.range.last + 1, it.value.trim(), "letter or symbol in a fraction")
        }
        // Stable sort: hits from different patterns may overlap, and equal starts keep pattern
        // order.
        return hits.sortedBy { it.start }
    }

    /**
     * A blank line yields no hits, so false.
     */
    fun isQuestionable(line: String): Boolean = scan(line).isNotEmpty()

    /** Indexes of lines worth a second look. */
    fun flaggedIndexes(lines: List<String>): Set<Int> =
        lines.indices.filter { isQuestionable(lines[it]) }.toSet()

    /**
     * Trimmed, non-blank lines of the raw text that contain a questionable quantity.
     */
    fun flaggedRawLines(rawText: String): List<String> =
        rawText.lines().map { it.trim() }.filter { it.isNotEmpty() && isQuestionable(it) }
}
