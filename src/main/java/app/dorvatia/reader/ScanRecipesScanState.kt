package app.dorvatia.reader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the saved scan state for a recipe scan. */
internal suspend fun MainActivity.scanRecipesScanState(): Map<String, String> = withContext(Dispatchers.IO) {
    // Runs on Dispatchers.IO so callers need not switch threads themselves.
    loadScanState()
}
