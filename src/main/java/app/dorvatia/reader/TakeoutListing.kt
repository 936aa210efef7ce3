package app.dorvatia.reader

import android.net.Uri

/** Lists the zip parts found under the chosen takeout folder. */
internal suspend fun MainActivity.listTakeoutParts(
    treeUri: Uri
): Pair<List<String>, List<Pair<String, Uri>>> = listZipParts(treeUri)
