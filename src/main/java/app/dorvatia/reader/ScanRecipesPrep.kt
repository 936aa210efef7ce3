package app.dorvatia.reader

import android.net.Uri
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Quick OCR pass over the photo at [uri], keeping the better of the 0° and
 *  90° readings; null if the photo can't be decoded. */
internal suspend fun MainActivity.scanRecipesPrep(uri: Uri, recognizer: TextRecognizer): String? = withContext(Dispatchers.IO) {
    val bitmap = decodeScaled(uri, 1024)
    if (bitmap == null) return@withContext null
    var prep = ""
    // 90° replaces the 0° reading only with a strictly higher score, so ties keep 0°.
    for (rotation in intArrayOf(0, 90)) {
        val raw = try {
            Tasks.await(recognizer.process(InputImage.fromBitmap(bitmap, rotation))).text
        } catch (_: Throwable) { "" }
        // Each reading is wrapped as one line with a unit box, so only its text affects
        // OcrOrder.score.
        if (OcrOrder.score(listOf(OcrLine(raw, 0, 0, 1, 1, 1f))) >
            OcrOrder.score(listOf(OcrLine(prep, 0, 0, 1, 1, 1f)))
        ) prep = raw
    }
    prep
}
