/*
 * Reads one photo end to end on the IO dispatcher. It decodes the photo with decodeScaled at 1536
 * and has visionTranscribe write it out, using the quick OCR text as a hint. llmGenerate then
 * structures that transcription, and the parsed result is grounded against both texts before it is
 * saved. The caller's noted counter grows by one for each photo that ends with check notes. The
 * saved diagnostics line combines this call's structuring time with lastReadMs from the activity.
 */
package app.dorvatia.reader

import android.graphics.Bitmap
import android.net.Uri
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Full read of one photo: transcribe, structure, ground and save it.
 *  Returns the save result, "notrecipe" or "fail:<reason>"; cancellation is
 *  rethrown. */
internal suspend fun MainActivity.scanRecipesResult(
    uri: Uri,
    prep: String,
    noted: Ref.IntRef,
    sourceLabel: String,
    alreadyHadEntry: Boolean,
    key: String,
): String = withContext(Dispatchers.IO) {
    try {
        val bitmap = decodeScaled(uri, 1536)
            ?: return@withContext "fail:could not open the photo"
        // Hardware bitmaps keep their pixels in graphics memory, so a software ARGB_8888 copy is
        // made, and that same copy goes to both the vision step and the save.
        val visionInput = if (bitmap.config == Bitmap.Config.HARDWARE)
            bitmap.copy(Bitmap.Config.ARGB_8888, false) else bitmap
        val transcription = visionTranscribe(visionInput, quick = prep)
        if (transcription.isBlank() || transcription.trim().startsWith("NO RECIPE TEXT")) return@withContext "notrecipe"
        val structStart = System.currentTimeMillis()
        val raw = llmGenerate(structuringPrompt(transcription))
        val structMs = System.currentTimeMillis() - structStart
        // Counts steps straight from the model's reply, before grounding, so comparing stepsGen
        // with stepsKept shows how many steps grounding dropped.
        val rawSteps = parseRead(raw)?.steps?.size ?: 0
        val grounded = parseRead(raw)?.let { groundRead(it, transcription, prep) }
            ?: return@withContext "fail:the reading could not be turned into a recipe"
        grounded.checkNotes = grounded.checkNotes + CompletenessCheck.compare(
            prep, grounded.name, grounded.ingredients ?: emptyList(), grounded.steps ?: emptyList())
        // Counts photos with at least one note, not the notes themselves.
        if (grounded.checkNotes.isNotEmpty()) noted.element += 1
        val inputInfo = "reader=${MainActivity.READER_VERSION} ocrChars=${prep.length} trChars=${transcription.length} " +
            "trMs=$lastReadMs structMs=$structMs stepsGen=$rawSteps stepsKept=${grounded.steps?.size ?: 0} " +
            "notes=${grounded.checkNotes.size}"
        val note = sourceLabel +
            if (alreadyHadEntry) " Re-read with the updated reader (v${MainActivity.READER_VERSION}); the earlier entry from the previous reader is kept below in My recipes." else ""
        saveScannedRecipe(grounded, visionInput, key, note, prep, transcription, inputInfo)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        "fail:${e.message ?: e.javaClass.simpleName}"
    }
}
