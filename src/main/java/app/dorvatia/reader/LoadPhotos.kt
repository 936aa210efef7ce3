package app.dorvatia.reader

/**
 * Photos of [album] from the gallery index, limited by [limit] and [since];
 * empty if they can't be read. Blocking - run off the main thread.
 */
internal fun MainActivity.loadPhotos(album: String, limit: Int, since: Long): List<GalleryPhoto> =
    try { GalleryIndex.photos(this, album, limit, since) } catch (e: Exception) { emptyList() }
