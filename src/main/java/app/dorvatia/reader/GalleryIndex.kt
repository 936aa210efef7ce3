/*
 * Reads the device's image index through the content resolver and writes nothing. albums counts
 * images per bucket name, and photos returns one bucket's content URIs with millisecond
 * timestamps, filtered by age and capped in count. A null cursor yields an empty list.
 */
package app.dorvatia.reader

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore

/** Pure MediaStore reads. */
object GalleryIndex {
    /** Albums (gallery buckets) with photo counts, largest first. */
    fun albums(ctx: Context): List<Album> {
        // Insertion order keeps albums with equal counts in first-seen cursor order, because the
        // sort below is stable.
        val m = linkedMapOf<String, Int>()
        val proj = arrayOf(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
        ctx.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null, null)?.use {
            val c = it.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            while (it.moveToNext()) {
                // All images without a bucket name are counted under one shared placeholder album.
                val name = it.getString(c) ?: "(no album)"
                m[name] = (m[name] ?: 0) + 1
            }
        }
        return m.entries.sortedByDescending { it.value }.map { Album(it.key, it.value) }
    }

    /** Photos in [album], newest first, no older than [sinceMillis], capped at [limit]. */
    fun photos(ctx: Context, album: String, limit: Int, sinceMillis: Long): List<GalleryPhoto> {
        val out = mutableListOf<GalleryPhoto>()
        val proj = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_ADDED)
        val sel = "${MediaStore.Images.Media.BUCKET_DISPLAY_NAME} = ?"
        ctx.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, sel, arrayOf(album),
            "${MediaStore.Images.Media.DATE_ADDED} DESC") ?.use {
            val idC = it.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val takenC = it.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN)
            val addedC = it.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
            while (it.moveToNext() && out.size < limit) {
                // DATE_ADDED is in seconds, so it is scaled to milliseconds to match DATE_TAKEN
                // when the taken time is missing or zero.
                val taken = if (it.isNull(takenC) || it.getLong(takenC) == 0L) it.getLong(addedC) * 1000 else it.getLong(takenC)
                // Rows are ordered by date added, not by this timestamp, so an old photo is
                // skipped rather than ending the scan.
                if (taken < sinceMillis) continue
                val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it.getLong(idC))
                out += GalleryPhoto(uri, taken)
            }
        }
        return out
    }
}
