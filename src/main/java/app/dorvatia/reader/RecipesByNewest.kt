package app.dorvatia.reader

/** Newest first, by creation time. */
internal class RecipesByNewest : Comparator<SavedRecipe> {
    /**
     * b comes before a, so the larger createdAt sorts first.
     */
    override fun compare(a: SavedRecipe, b: SavedRecipe) = compareValues(b.createdAt, a.createdAt)
}
