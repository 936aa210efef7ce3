package app.dorvatia.reader

import java.io.File

/** Download a picked photo into [dest]. */

internal fun downloadPickedPhoto(
    item: PhotosPicker.PickedItem,
    token: String,
    dest: File,
): Unit = PhotosPicker.downloadPhoto(item, token, dest)
