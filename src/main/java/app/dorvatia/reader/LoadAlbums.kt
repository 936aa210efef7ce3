package app.dorvatia.reader

/** The local gallery's albums; empty if they can't be read. */
internal fun MainActivity.loadAlbums(): List<Album> =
    try { GalleryIndex.albums(this) } catch (e: Exception) { emptyList() }
