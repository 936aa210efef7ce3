/*
 * Benchmarks the photo-reading model on CPU, then GPU, each with its own LocalLlm. For each
 * backend it times the model load and two visionTranscribe calls: the first is a warm-up, and the
 * second is the one reported and kept. speedStop is checked before each backend, after the load
 * and between the reads, and a stop adds a partial summary line. Every temporary model is closed
 * in finally. The result is the summary text with the CPU and GPU second-read outputs.
 */
package app.dorvatia.reader

import android.graphics.Bitmap
import java.util.concurrent.CancellationException

/** Measures model load and two photo reads per backend, CPU first, then GPU.
 *  Returns the summary plus both second-read outputs for comparison. */
internal suspend fun MainActivity.speedTestResult(
    bmp: Bitmap
): Triple<String, String?, String?> {
    // The shared model is dropped so that the next normal read creates it again.
    llm?.close()
    llm = null
    val summary = StringBuilder()
    // Index 0 holds the CPU output and index 1 the GPU output; an entry stays null if that backend
    // was skipped, stopped or failed.
    val outputs = arrayOfNulls<String>(2)
    for ((i, gpu) in listOf(false, true).withIndex()) {
        val name = if (gpu) "GPU" else "CPU"
        if (speedStop) {
            summary.append("$name: skipped (stopped by you)\n")
            continue
        }
        var l: LocalLlm? = null
        try {
            diagCrumb("speedtest_${name}_load_start")
            val s0 = System.currentTimeMillis()
            l = LocalLlm(this@speedTestResult, modelFile().absolutePath, gpu)
            // Reported in seconds with one decimal, for example 2345 ms gives "2.3 s".
            val load = System.currentTimeMillis() - s0
            diagCrumb("speedtest_${name}_read_start")
            // A stop request is honoured only between whole reads.
            if (speedStop) {
                summary.append(
                    "$name: model load ${"%.1f".format(load / 1e3)} s; " +
                        "stopped by you before the photo read\n"
                )
                // continue inside try still runs finally, so the model just loaded is closed.
                continue
            }
            visionTranscribe(bmp, l)
            // Copied now because the summary reads lastReadMs again for the second read.
            val r1 = lastReadMs
            if (speedStop) {
                summary.append(
                    "$name: model load ${"%.1f".format(load / 1e3)} s; read 1 " +
                        "(warm-up) ${"%.1f".format(r1 / 1e3)} s; " +
                        "stopped by you before the compared read\n"
                )
                continue
            }
            diagCrumb("speedtest_${name}_read2_start")
            val out = visionTranscribe(bmp, l)
            outputs[i] = out
            summary.append(
                "$name: model load ${"%.1f".format(load / 1e3)} s; " +
                    "photo read 1 (warm-up) ${"%.1f".format(r1 / 1e3)} s; " +
                    "photo read 2 (compare this) ${"%.1f".format(lastReadMs / 1e3)} s; " +
                    "${out.length} characters\n"
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // A failure is recorded on this backend's line, and the loop carries on to the next
            // backend.
            summary.append("$name: FAILED - ${e.message ?: e.javaClass.simpleName}\n")
        } finally {
            l?.close()
        }
    }
    return Triple(summary.toString(), outputs[0], outputs[1])
}
