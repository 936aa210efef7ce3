package app.dorvatia.reader

import java.io.File
import java.io.IOException

/** A crash or reboot mid-write must never leave a file truncated. This helper replaces
 *  files with write-temp + atomic-rename. */
object AtomicWrites {
    @Throws(IOException::class)
    fun writeText(target: File, text: String) {
        // The temp file sits in the target's own directory, so the rename never crosses
        // filesystems.
        val tmp = File(target.parentFile, target.name + ".tmp")
        tmp.writeText(text)
        // If the rename fails, the target is left untouched and only the temp file is removed.
        if (!tmp.renameTo(target)) {
            tmp.delete()
            throw IOException("Could not replace ${target.name} atomically; previous file preserved")
        }
    }
}
