package app.dorvatia.reader

import android.net.Uri

/** Read a content:// uri as UTF-8 text. Null on failure. */
public fun MainActivity.readUriText(uri: Uri): String? = try {
    // A null stream gives null; readText decodes as UTF-8 by default.
    contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
} catch (e: Exception) { null }
