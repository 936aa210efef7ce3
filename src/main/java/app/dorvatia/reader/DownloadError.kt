package app.dorvatia.reader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs [downloadModel] on the IO dispatcher and returns its result. */
internal suspend fun MainActivity.downloadError(): String =
    withContext(Dispatchers.IO) { downloadModel() }
