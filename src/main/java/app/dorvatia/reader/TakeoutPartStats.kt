/*
 * Drives TakeoutImport.walk with a handler that holds one temp file at a time. openFor supplies
 * the stream an entry is copied into, and oversized or done then settle that same temp file. done
 * deletes the file, requeues an existing copy, or keeps the file as a candidate. Kept files are
 * named by SHA-256, so one image seen in several parts lands in a single file. The result is
 * walk's Stats, or null when the resolver returns no stream.
 */
package app.dorvatia.reader

import android.net.Uri
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognizer
import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** One streaming pass over a (parted) Takeout zip: write each entry to a temp
 *  file, quick-scan it, and move only the plausible-recipe ones into
 *  takeoutDir() as candidates. Counts (oversized, images, already scanned,
 *  candidates, failed decodes) go into the passed counters; candidate uris are
 *  appended to `pending`. Cancellation stops the walk. */
internal suspend fun MainActivity.takeoutPartStats(
    docUri: Uri,
    tmpDir: File,
    oversized: Ref.IntRef,
    images: Ref.IntRef,
    scanState: Map<String, String>,
    already: Ref.IntRef,
    pending: ArrayList<Uri>,
    candidates: Ref.IntRef,
    failedDecode: Ref.IntRef,
    recognizer: TextRecognizer,
): TakeoutImport.Stats? = withContext(Dispatchers.IO) {
    contentResolver.openInputStream(docUri)?.use { stream ->
        TakeoutImport.walk(
            stream,
            isCancelled = { !isActive },
            handler = object : TakeoutImport.Handler {
                private var tmp: File? = null
                private var out: java.io.OutputStream? = null
                override fun openFor(name: String, declaredSize: Long): java.io.OutputStream? {
                    // Every entry reuses the same file name, so each branch below must delete or
                    // rename the file before the next entry overwrites it.
                    val file = File(tmpDir, "incoming.part")
                    tmp = file
                    out = FileOutputStream(file).buffered()
                    return out
                }
                // Drops the partial copy; oversized entries are never counted in images.
                override fun oversized(name: String) {
                    try { out?.close() } catch (_: Exception) {}
                    tmp?.delete()
                    oversized.element += 1
                }
                override fun done(name: String, sha256: String, bytesWritten: Long) {
                    // Closing first flushes the buffered stream, so the decode and rename below
                    // see the whole file.
                    try { out?.close() } catch (_: Exception) {}
                    val tmp = this.tmp ?: return
                    images.element += 1
                    // Takes the text after the last dot, lowercased, or jpg when there is no dot:
                    // IMG_1.JPEG gives jpeg and photo gives jpg.
                    val ext = name.substringAfterLast('.', "jpg")
                        .lowercase()
                    // Naming by content hash lets identical images from different parts share one
                    // file, and the file uri string is the key scanState is looked up by.
                    val dest = File(takeoutDir(), "$sha256.$ext")
                    val destUri = Uri.fromFile(dest)
                    val key = destUri.toString()
                    // Only state equal to this reader's version counts as already scanned;
                    // entries read by any other version are queued again.
                    if (!ScanLedger.needsRead(scanState[key], MainActivity.READER_VERSION)) {
                        already.element += 1
                        tmp.delete()
                        return
                    }
                    // A file kept earlier but not yet read at this version is queued again without
                    // OCR; the membership check stops a repeat within this pass from adding it
                    // twice.
                    if (dest.exists()) {
                        tmp.delete()
                        if (destUri !in pending) {
                            pending += destUri
                            candidates.element += 1
                        }
                        return
                    }
                    val bitmap = decodeScaled(Uri.fromFile(tmp), 1024)
                    if (bitmap == null) {
                        failedDecode.element += 1
                        tmp.delete()
                        return
                    }
                    var hint = ""
                    for (rotation in intArrayOf(0, 90)) {
                        val raw = runCatching {
                            Tasks.await(recognizer.process(InputImage.fromBitmap(bitmap, rotation))).text
                        }.getOrDefault("")
                        // The strict comparison keeps the 0° reading on a tie, and a reading must
                        // outscore the empty string to be kept at all.
                        if (RecipeHint.score(raw) > RecipeHint.score(hint)) hint = raw
                    }
                    when {
                        RecipeHint.isRecipeCandidate(RecipeHint.score(hint)) -> {
                            // A failed rename is counted with the failed decodes.
                            if (tmp.renameTo(dest)) {
                                pending += destUri
                                candidates.element += 1
                            } else {
                                failedDecode.element += 1
                                tmp.delete()
                            }
                        }
                        else -> tmp.delete()
                    }
                }
            },
        )
    }
}
