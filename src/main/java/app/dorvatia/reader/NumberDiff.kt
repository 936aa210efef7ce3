package app.dorvatia.reader

/**
 * Two-way diff of the numeric tokens (integers, decimals and fractions)
 * found in two texts, counting repeated numbers separately.
 */
object NumberDiff {
    /**
     * Matches "12", "1.5" and "3/4"; "1,000" yields "1" and "000".
     */
    private val num = Regex("\\d+(?:[./]\\d+)?")

    fun numbers(text: String): List<String> = num.findAll(text).map { it.value }.toList()

    /** Numbers of [a] with no match in [b], and the sorted numbers of [b] left unmatched. */
    fun diff(
        a: String,
        b: String,
    ): Pair<List<String>, List<String>> {
        // Counts each number of b so duplicates pair one-for-one. Matching is by string, so "1.0"
        // and "1" differ. For a "2 2 3" and b "2 4", added is [2, 3] and removed is [4].
        val remaining = numbers(b).groupingBy { it }.eachCount().toMutableMap()
        val added = ArrayList<String>()
        for (n in numbers(a)) {
            val left = remaining[n] ?: 0
            if (left > 0) {
                remaining[n] = left - 1
            } else {
                added += n
            }
        }
        val removed = ArrayList<String>()
        for ((n, count) in remaining) repeat(count) { removed += n }
        return added to removed.sorted()
    }
}
