/*
 * Runs the model structuring step on recognised recipe text and shows the outcome. The model is
 * created on first use and the prompt is run on Dispatchers.Default, while stageRef, shared with
 * the ticker job, records which stage is running so a failure message can name it. Failures other
 * than cancellation come back as strings starting with "ERROR: ", and the code after the block
 * branches on that prefix. On success the output is parsed, grounded against the input and the
 * earlier recognised text, checked for completeness, summarised in a content-free diagnostics line
 * and rendered.
 */
package app.dorvatia.reader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

internal suspend fun MainActivity.runReaderBody(
    ticker: Job, text: String, stageRef: AtomicReference<String>
) {
    // Written inside the worker block and read afterwards, so the timing survives leaving
    // withContext; it stays 0 if inference never finishes.
    val inferMsRef = AtomicLong(0)
    val out = try {
        withContext(Dispatchers.Default) {
            try {
                if (llm == null) {
                    stageRef.set("loading the model")
                    diagCrumb("model_load_start size=${modelFile().length()}")
                    llm = LocalLlm(this@runReaderBody, modelFile().absolutePath)
                    diagCrumb("model_load_ok")
                } else diagCrumb("model_already_loaded")
                val prompt = structuringPrompt(text)
                stageRef.set("reading the recipe")
                diagCrumb("infer_start prompt_chars=${prompt.length}")
                val t0 = System.currentTimeMillis()
                val result = llmGenerate(prompt)
                inferMsRef.set(System.currentTimeMillis() - t0)
                diagCrumb("infer_ok out_chars=${result.length}")
                result
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine really stops instead of turning into
                // an error message.
                throw e
            } catch (e: Throwable) {
                diagCrumb("error ${e.javaClass.simpleName}")
                "ERROR: Reading failed at stage '${stageRef.get()}' " +
                    "(${e.javaClass.simpleName}). Your text is still in the box."
            }
        }
    } finally {
        // Runs on success, failure and cancellation alike, so the progress ticker always stops
        // once reading ends.
        ticker.cancel()
        tickerJob = null
    }
    // Only the inner catch builds this prefix; the prefix is removed so the status shows just the
    // readable message.
    if (out.startsWith("ERROR: ")) {
        status.text = out.removePrefix("ERROR: ")
    } else {
        status.text = "Experimental on-device reading - your photo and recipe text are " +
            "processed on this device and not uploaded. Check it against the original " +
            "before cooking."
        // Compare the structured read against the recognised text for dropped parts.
        diagCrumb("parse_start")
        val ocr = lastPrefilterText
        // r stays null when parseRead cannot make sense of the model output.
        val r = parseRead(out)?.let { groundRead(it, text, ocr) }
        if (r != null && !ocr.isNullOrBlank()) {
            r.checkNotes += CompletenessCheck.compare(
                ocr, r.name, r.ingredients ?: emptyList(), r.steps ?: emptyList()
            )
        }
        // Diagnostic line with sizes and timings only, no recipe content.
        val parsed = parseRead(out)
        lastReadDiag = buildString {
            append("reader=${MainActivity.READER_VERSION} mode=$readMode ")
            append("ocrChars=${ocr?.length ?: 0} trChars=${text.length} ")
            append("trMs=$lastReadMs structMs=${inferMsRef.get()} ")
            append("stepsGen=${parsed?.steps?.size ?: 0} ")
            append("stepsKept=${r?.steps?.size ?: 0} ")
            append("notes=${r?.checkNotes?.size ?: 0}")
        }
        diagCrumb(if (r != null) "parse_ok" else "parse_unparseable")
        if (r != null) renderRead(r) else renderUnparseable(out)
        diagCrumb("done")
    }
    readBtn.isEnabled = true
}
