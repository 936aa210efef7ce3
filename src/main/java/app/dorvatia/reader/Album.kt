package app.dorvatia.reader

/** A gallery album (bucket) name + photo count. */
data class Album(val name: String, val count: Int)
