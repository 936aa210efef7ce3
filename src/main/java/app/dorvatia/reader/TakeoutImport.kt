package app.dorvatia.reader

import java.io.BufferedInputStream
import java.io.EOFException
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream
import java.io.PushbackInputStream
import java.security.MessageDigest
import java.util.zip.ZipException
import java.util.zip.ZipInputStream

/**
 * Google Takeout "Saved" import: the streaming archive walker and the
 * format/path classification helpers.
 *
 * This object has no Android dependencies, so it can be exercised directly on
 * the JVM. Filename classification is reported as a typed [ArchiveKind], and a
 * walk's outcome as a [Stats] value; an input that is not a readable zip makes
 * [walk] throw [ArchiveCorruptException].
 */
object TakeoutImport {

    /**
     * Default largest image body that will be staged. An image whose
     * compressed size exceeds this, or whose copied bytes reach it, is drained
     * and skipped (counted in [Stats.oversizedSkipped] and reported via
     * [Handler.oversized]) rather than staged.
     */
    const val MAX_IMAGE_BYTES = 60L * 1024 * 1024

    /** Default cap on the number of zip entries walked. */
    const val MAX_ENTRIES_PER_ARCHIVE = 200_000

    /** The kind of bytes the picked file turned out to be, decided by name. */
    enum class ArchiveKind {
        /** A .zip we can walk. */
        ZIP,
        /** A tarball (.tar / .tgz / .tar.gz), which cannot be walked. */
        UNSUPPORTED_FORMAT,
        /** Not a recognizable archive at all. */
        NOT_ARCHIVE,
    }

    /**
     * Classifies the import input from its filename. Case-insensitive:
     * `.TGZ`, `.Tar`, `.tar.gz` all count.
     */
    fun classifyArchive(name: String): ArchiveKind {
        // Kotlin's lowercase() uses invariant-locale rules, so the result does not depend on the
        // device locale.
        val n = name.lowercase()
        return when {
            n.endsWith(".zip") -> ArchiveKind.ZIP
            // ".zip" is tested first, so a name like "x.tar.zip" is treated as ZIP.
            n.endsWith(".tgz") || n.endsWith(".tar.gz") || n.endsWith(".tar") ->
                ArchiveKind.UNSUPPORTED_FORMAT
            else -> ArchiveKind.NOT_ARCHIVE
        }
    }

    /**
     * True if [name] looks like an image inside a Takeout export. Matches the
     * image extensions case-insensitively and ignores directories and macOS
     * resource-fork debris (`__MACOSX/`).
     */
    fun isImageEntry(name: String): Boolean {
        val n = name.lowercase()
        if (n.endsWith("/")) return false // directory
        // Matches the debris folder both at the archive root and nested at any depth.
        if (n.startsWith("__macosx/") || n.contains("/__macosx/")) return false
        // A name with no dot yields an empty extension and is rejected. "IMG.JPG" gives "jpg"
        // after lowercasing.
        val ext = n.substringAfterLast('.', missingDelimiterValue = "")
        return when (ext) {
            "jpg", "jpeg", "png", "webp", "heic" -> true
            else -> false
        }
    }

    /**
     * Caps for one [walk] call. Hitting [maxEntries] or [maxSkipBytes] is
     * recorded in [Stats.limitHit] so the caller can tell a partial import
     * from a complete one.
     */
    data class Limits(
        val maxEntries: Int = MAX_ENTRIES_PER_ARCHIVE,
        val maxImageBytes: Long = MAX_IMAGE_BYTES,
        val maxSkipBytes: Long = 1_000_000_000L, // most bytes drained from one skipped entry
    )

    /**
     * Thrown by [walk] when the input does not start with a zip header, or
     * when reading it as a zip fails ([ZipException]) or ends early
     * ([EOFException]).
     */
    class ArchiveCorruptException(message: String) : Exception(message)

    /**
     * Receives each image entry with a stream to write its bytes into, and is
     * told when an image is finished or too large to stage.
     */
    interface Handler {
        /**
         * An image entry is up for processing. Return a stream to write its
         * bytes into (they are copied incrementally, never held all in RAM),
         * or null to skip it. [walk] flushes the stream when the copy ends;
         * closing it is left to the caller, except on cancellation, where
         * [walk] closes it.
         */
        @Throws(FileNotFoundException::class)
        fun openFor(name: String, declaredSize: Long): OutputStream?

        /** A finished image: its SHA-256 (lowercase hex) and the byte count
         *  written to the stream [openFor] returned. */
        fun done(name: String, sha256: String, bytesWritten: Long) {}

        /** An image too large to stage: its compressed size exceeded
         *  [Limits.maxImageBytes], or the copy reached that many bytes. Also
         *  called for the image being copied when the walk is cancelled. */
        fun oversized(name: String) {}
    }

    /**
     * Result of one streaming walk: how much was seen, and how much was
     * accepted vs. skipped.
     */
    data class Stats(
        /** Total entries read from the archive. */
        var entriesSeen: Int = 0,
        /** Images fully copied and reported via [Handler.done]. */
        var imagesAccepted: Int = 0,
        /** Directory, non-image and macOS-debris entries that were skipped. */
        var nonImagesSkipped: Int = 0,
        /** Images too large to stage (see [Handler.oversized]). */
        var oversizedSkipped: Int = 0,
        /** True if `isCancelled` stopped the walk. */
        var cancelled: Boolean = false,
        /** True if the entry cap or the per-entry skip cap of [Limits]
         *  stopped the walk before the archive ended. */
        var limitHit: Boolean = false,
    )

    /**
     * Walk [input] as a .zip, calling [handler] for each image entry. Image
     * bytes are streamed to the handler's [OutputStream] in small buffers with
     * a running SHA-256, never buffered whole in memory. Images whose
     * compressed size exceeds [Limits.maxImageBytes], or whose copy reaches
     * that many bytes, are drained and reported as oversized.
     *
     * Non-image entries, directories and declined images are drained by
     * reading at most [Limits.maxSkipBytes] bytes each; if an entry is not
     * finished within that, the walk stops with [Stats.limitHit] set.
     *
     * Cancellation is checked before each entry and before each chunk of an
     * image copy. When cancelled mid-copy, the active output stream is closed
     * and the entry is reported via [Handler.oversized].
     *
     * Throws [ArchiveCorruptException] if the input is not a readable zip.
     */
    fun walk(
        input: InputStream,
        limits: Limits = Limits(),
        isCancelled: () -> Boolean = { false },
        handler: Handler,
    ): Stats {
        val stats = Stats()
        try {
            // The 4-byte header sniff is pushed back so ZipInputStream still
            // parses from the start.
            val buffered = if (input is BufferedInputStream) input else BufferedInputStream(input, 8192)
            val pushback = PushbackInputStream(buffered, 4)
            val magic = ByteArray(4)
            val n = pushback.read(magic)
            // An empty input gives -1 and nothing is pushed back. A short read pushes back only
            // the bytes read and then fails the header check.
            if (n > 0) {
                pushback.unread(magic, 0, n)
            }
            // A zip record starts with "PK" followed by a type byte 0x03..0x08.
            if (n < 4 || !(magic[0] == 0x50.toByte() && magic[1] == 0x4B.toByte() &&
                    magic[2] >= 0x03 && magic[2] <= 0x08)) {
                throw ArchiveCorruptException("not a zip file (bad header)")
            }

            val zin = ZipInputStream(pushback)
            val buf = ByteArray(64 * 1024)

            while (!isCancelled()) {
                // A null entry means the archive ended, the only return where neither cancelled
                // nor limitHit is set.
                val entry = zin.nextEntry ?: return stats
                stats.entriesSeen++
                if (stats.entriesSeen > limits.maxEntries) {
                    stats.limitHit = true
                    return stats
                }
                if (entry.isDirectory || !isImageEntry(entry.name)) {
                    stats.nonImagesSkipped++
                    if (!skipBounded(zin, buf, limits.maxSkipBytes, isCancelled)) {
                        stats.limitHit = true
                        return stats
                    }
                    continue
                }
                // compressedSize is -1 when the local header does not carry it, so such images
                // pass this check and are held only by the byte cap during the copy.
                if (entry.compressedSize > limits.maxImageBytes) {
                    stats.oversizedSkipped++
                    handler.oversized(entry.name)
                    if (!skipBounded(zin, buf, limits.maxSkipBytes, isCancelled)) {
                        stats.limitHit = true
                        return stats
                    }
                    continue
                }
                // entry.size may likewise be -1 when the header does not record it.
                val out = handler.openFor(entry.name, entry.size)
                if (out == null) {
                    // Caller declined -- still drain so later entries stay readable.
                    if (!skipBounded(zin, buf, limits.maxSkipBytes, isCancelled)) {
                        stats.limitHit = true
                        return stats
                    }
                    continue
                }
                val md = MessageDigest.getInstance("SHA-256")
                var total = 0L
                var exceeded = false
                var copyEnded = false
                while (!isCancelled()) {
                    // toRead shrinks to the room left under the cap, so total never passes
                    // maxImageBytes. Once total equals the cap, toRead is 0 and the image counts
                    // as oversized even if the entry would have ended exactly there. With a 60 MiB
                    // cap, a 60 MiB image is therefore skipped.
                    val toRead = minOf(buf.size.toLong(), limits.maxImageBytes - total).toInt()
                    if (toRead <= 0) {
                        // Reached the image size cap.
                        exceeded = true
                        copyEnded = true
                        break
                    }
                    val read = zin.read(buf, 0, toRead)
                    if (read < 0) {
                        copyEnded = true
                        break
                    }
                    md.update(buf, 0, read)
                    out.write(buf, 0, read)
                    total += read
                }
                // copyEnded stays false only when isCancelled broke the copy loop. The partial
                // output is closed here and reported through oversized, never through done.
                if (!copyEnded) {
                    stats.cancelled = true
                    try {
                        out.close()
                    } catch (e: Exception) {
                        // closing is best effort on cancel
                    }
                    handler.oversized(entry.name)
                    return stats
                }
                // Only flushed here, because closing the stream on normal completion belongs to
                // the caller.
                out.flush()
                if (exceeded) {
                    stats.oversizedSkipped++
                    handler.oversized(entry.name)
                    if (!skipBounded(zin, buf, limits.maxSkipBytes, isCancelled)) {
                        stats.limitHit = true
                        return stats
                    }
                } else {
                    // The digest is 32 bytes, so done receives a 64-character lowercase hex
                    // string.
                    stats.imagesAccepted++
                    handler.done(entry.name, md.digest().joinToString("") { "%02x".format(it) }, total)
                }
                // A cancel seen after an image finished stops before the next entry, with that
                // image already reported via done.
                if (isCancelled()) {
                    stats.cancelled = true
                    return stats
                }
            }
            // Reached only when isCancelled() was true at the top of the entry loop.
            stats.cancelled = true
            return stats
        } catch (e: ZipException) {
            throw ArchiveCorruptException("not a readable zip (${e.message ?: "corrupt"})")
        } catch (e: EOFException) {
            throw ArchiveCorruptException("archive ends unexpectedly (truncated or partial download)")
        }
    }

    /**
     * Drains the current entry of [zin], reading at most [maxBytes] bytes.
     * Returns `true` if the entry ended, the walk was cancelled, or reading
     * failed; returns `false` if [maxBytes] were read without reaching the
     * end of the entry.
     */
    private fun skipBounded(
        zin: ZipInputStream,
        buf: ByteArray,
        maxBytes: Long,
        isCancelled: () -> Boolean,
    ): Boolean {
        return try {
            var remaining = maxBytes
            while (remaining > 0L) {
                // Cancellation reports true so the caller carries on and the entry loop's own
                // isCancelled check ends the walk.
                if (isCancelled()) return true
                val read = zin.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
                if (read < 0) return true
                remaining -= read
            }
            false
        } catch (e: Exception) {
            // A read error is treated like the end of the entry, so the walk moves on to
            // nextEntry.
            true
        }
    }
}
