package app.dorvatia.reader

/** A saved recipe. */
class SavedRecipe {
    /** Creation time in epoch millis. */
    var createdAt: Long = 0L
    /**
     * Persisted under the "unverified" key.
     */
    var unverifiedCount: Int = 0
    var id: String = ""
    var name: String = ""
    var category: String = ""
    var ingredients: List<String> = emptyList()
    var steps: List<String> = emptyList()
    var yieldText: String = ""
    /**
     * Persisted under the "photo" key.
     */
    var photoFile: String = ""
    var sourceUri: String = ""
    var sourceNote: String = ""
    var notes: List<String> = emptyList()
    /**
     * Persisted under the "missing" key, as an array of strings.
     */
    var missing: List<String> = emptyList()
    /** Which reader build persisted this recipe. */
    var readerVersion: String = ""
    /** The raw OCR text the reader was given. */
    var ocrText: String = ""
    /** Transcription of the recipe, kept apart from the OCR text. */
    var transcription: String = ""
    /** Diagnostic line about the read. */
    var readDiag: String = ""
}
