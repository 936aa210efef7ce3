package app.dorvatia.reader

import android.net.Uri

/** A photo from the device gallery and the time it was taken. */
data class GalleryPhoto(val uri: Uri, val dateTaken: Long)
