package app.dorvatia.reader

/** Orders zip parts by their name (the pair's first value). */
internal class ZipPartsComparator : Comparator<Pair<String, *>> {
    /**
     * Plain string order, so "part10" sorts before "part2".
     */
    override fun compare(a: Pair<String, *>, b: Pair<String, *>) =
        compareValues(a.first, b.first)
}
