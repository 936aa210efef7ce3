// Stand-in for Google ML Kit text recognition (not on Maven Central): hands the image on to Debian's tesseract-ocr.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import java.io.File
import java.io.IOException

class TextRecognizer internal constructor() : Closeable {
    /** Runs tesseract now, on the calling thread; the task handed back is already complete. */
    fun process(image: InputImage): Task<Text> = Tasks.call { parseTsv(runTesseract(image.uprightBitmap())) }

    override fun close() {}

    private fun runTesseract(bitmap: Bitmap): String {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = try {
                // --psm 4 reads text in the orientation given only, as ML Kit does, not sideways lines too.
                ProcessBuilder("tesseract", png.path, "-", "--psm", "4", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .apply { environment()["OMP_THREAD_LIMIT"] = "1" }
                    .start()
            } catch (e: IOException) {
                throw MlKitException("tesseract cannot be run: ${e.message}", MlKitException.UNAVAILABLE)
            }
            val tsv = process.inputStream.bufferedReader().use { it.readText() }
            val exit = process.waitFor()
            if (exit != 0) throw MlKitException("tesseract failed with exit code $exit", MlKitException.UNKNOWN)
            return tsv
        } finally {
            png.delete()
        }
    }

    private class LineRows(val box: Rect) {
        val words = mutableListOf<String>()
        val confs = mutableListOf<Float>()
    }

    /** One block per block_num; one line per (block, par, line), boxed by its level-4 row. */
    private fun parseTsv(tsv: String): Text {
        val blocks = linkedMapOf<Int, LinkedHashMap<Triple<Int, Int, Int>, LineRows>>()
        for (row in tsv.lineSequence().drop(1)) {
            val c = row.split('\t')
            if (c.size < 12) continue
            val n = c.take(10).map { it.toIntOrNull() ?: 0 }
            val key = Triple(n[2], n[3], n[4])
            val lines = blocks.getOrPut(n[2]) { linkedMapOf() }
            when (n[0]) {
                4 -> lines[key] = LineRows(Rect(n[6], n[7], n[6] + n[8], n[7] + n[9]))
                5 -> if (c[11].isNotBlank()) lines[key]?.run { words += c[11].trim(); confs += c[10].toFloatOrNull() ?: 0f }
            }
        }
        return Text(blocks.values.map { lines ->
            Text.TextBlock(lines.values.filter { it.words.isNotEmpty() }
                .map { Text.Line(it.words.joinToString(" "), it.box, it.confs.average().toFloat() / 100f) })
        }.filter { it.lines.isNotEmpty() })
    }
}
