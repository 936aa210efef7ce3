package app.dorvatia.reader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The reader picked an album/slice: gather it from the gallery index and scan it for recipes. */
public suspend fun MainActivity.chooseRange(album: String, limit: Int, since: Long) {
    // loadPhotos swallows read errors, so a failed read also shows the no-photos message.
    val photos = withContext(Dispatchers.IO) { loadPhotos(album, limit, since) }
    if (photos.isEmpty()) {
        status.text = "No photos found for that choice."
        return
    }
    scanForRecipes(photos.map { it.uri })
}
