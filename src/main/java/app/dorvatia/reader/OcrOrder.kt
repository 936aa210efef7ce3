package app.dorvatia.reader

import kotlin.math.abs

/// Pure decision logic for getting OCR'd recipe photos into reading order.
object OcrOrder {

    /// Higher = a better read: more kept characters at higher recognition confidence. Used to
    /// compare the rotations of the same photo and pick which one reads like a recipe.
    fun score(lines: List<OcrLine>): Double = lines.sumOf { line ->
        val kept = line.text.count { it.isLetterOrDigit() }
        // Only letters and digits count, so punctuation and spaces add nothing. For example, "2
        // cups!" at 0.9 confidence scores 0.9 × 5 = 4.5.
        line.confidence.toDouble() * kept
    }

    /// The winning rotation index (0 = upright, each step is another 90 degrees). Requires
    /// clearly better than 15% before switching away from upright, so a photo that's already
    /// right-side-up stays 0 by default rather than flipping on a marginal tie.
    fun bestRotation(scores: List<Double>): Int {
        var best = 0
        val threshold = 1.15
        for (i in scores.indices) {
            // Each candidate must beat the current best, not only upright. Scores [10, 11, 13]
            // stay at 0 for 11 (under 11.5), then pick 2 at 13. Empty scores return 0.
            if (scores[i] > scores[best] * threshold) best = i
        }
        return best
    }

    /// Sequential recipes are layout-agnostic: sort line-by-line into rows using half the median
    /// line height as the tolerance (so resolution doesn't need tuning), then left-to-right
    /// within a row.
    fun readingOrder(lines: List<OcrLine>): String {
        val kept = lines.filter { it.text.isNotBlank() }
        if (kept.isEmpty()) return ""
        // This takes the upper median for even counts: heights [10, 12, 20, 30] give 20, so the
        // tolerance is 10. maxOf keeps the tolerance at least 1 for very short lines.
        val median = kept.map { it.bottom - it.top }.sorted()[kept.size / 2]
        val tolerance = maxOf(1, median / 2)

        val byTop = kept.sortedBy { (it.top + it.bottom) / 2 }
        val rows = mutableListOf<MutableList<OcrLine>>()
        for (line in byTop) {
            val center = (line.top + line.bottom) / 2
            val lastRow = rows.lastOrNull()
            val sameRow = lastRow != null &&
                abs(center - lastRow.map { (it.top + it.bottom) / 2 }.average()) <= tolerance
            if (sameRow) lastRow.add(line) else rows.add(mutableListOf(line))
        }
        return rows.joinToString("\n") { row ->
            row.sortedBy { it.left }.joinToString(" ") { it.text.trim() }
        }
    }

    /// A heuristic, deliberately conservative multi-column detector: only counts pairs of
    /// non-trivial lines that vertically overlap heavily (so sit on the same row) *and* are
    /// separated by a real horizontal gap. The flag is a signal, not a classifier.
    fun looksMultiColumn(lines: List<OcrLine>): Boolean {
        val kept = lines.filter { it.text.isNotBlank() }
        if (kept.size < 4) return false
        val pageWidth = kept.maxOf { it.right } - kept.minOf { it.left }
        // The horizontal gap must exceed a quarter of the text span, so an 800-wide span needs a
        // gap of more than 200.
        val minGap = maxOf(1, pageWidth) * 0.25
        val sorted = kept.sortedBy { it.top }
        var strongPairs = 0
        val counted = HashSet<Int>()
        for (i in sorted.indices) {
            for (j in i + 1 until sorted.size) {
                val a = sorted[i]; val b = sorted[j]
                val overlap = minOf(a.bottom, b.bottom) - maxOf(a.top, b.top)
                val minHeight = minOf(a.bottom - a.top, b.bottom - b.top)
                // Sharing a row means overlapping by at least half the shorter line's height,
                // using integer division.
                if (overlap < minHeight / 2) continue
                val left = if (a.left <= b.left) a else b
                val right = if (a.left <= b.left) b else a
                val gap = right.left - left.right
                val isLong = left.text.length > 6 && right.text.length > 6
                // Gap and length are checked before counted.add, so each earlier line i counts at
                // most once however many partners it has.
                if (gap > minGap && isLong && counted.add(i)) strongPairs++
            }
        }
        return strongPairs >= 2
    }

    /// The two best rotations scoring within 50% of each other means the orientation is
    /// genuinely unsure.
    fun ambiguous(scores: List<Double>): Boolean {
        val sorted = scores.sortedDescending()
        // The > 0 check keeps all-zero scores from reading as ambiguous. [10, 6] is ambiguous;
        // fewer than two scores never are.
        return sorted.size > 1 && sorted[0] > 0 && sorted[1] >= sorted[0] * 0.5
    }

    data class Result(
        val text: String,
        val multiColumn: Boolean,
        val orientationAmbiguous: Boolean,
        /// Which rotation the winning text came from: 0/90/180/270.
        val rotation: Int,
    )

    /// Given the OCR output at each rotation, pick the most readable one and lay it out —
    /// unless it looks multi-column, in which case sequential reading-order assembly would
    /// interleave unrelated columns, so keep each line separate in its original order instead
    /// (see `looksMultiColumn` above).
    fun analyze(perRotation: List<List<OcrLine>>): Result {
        val scores = perRotation.map { score(it) }
        val rotation = bestRotation(scores)
        /**
         * perRotation must be non-empty, since index 0 is read even when every score ties.
         */
        val chosen = perRotation[rotation]
        val multiColumn = looksMultiColumn(chosen)
        val text = if (multiColumn) {
            chosen.filter { it.text.isNotBlank() }.joinToString("\n") { it.text.trim() }
        } else {
            readingOrder(chosen)
        }
        /**
         * Ambiguity looks at all scores, so it can be true even when upright was kept. Index 3
         * reports 270.
         */
        return Result(text, multiColumn, ambiguous(scores), rotation * 90)
    }
}
