/*
 * Decodes a photo from a content uri into a bitmap and transcribes it along one of two paths,
 * returning the bitmap, text and error message as a triple. The vision path runs quickOcrText
 * first and passes that text to visionTranscribe. The ML Kit path recognizes the bitmap at four
 * rotations, blocks on each asynchronous result with a latch, then lets OcrOrder.analyze pick
 * among them and sets ocrWarning. Both paths store their text in lastTranscription. Cancellation
 * is rethrown, and other failures become the error element.
 */
package app.dorvatia.reader

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Read a shared photo: decode it and transcribe it, either with the vision
 * reader or with on-device ML Kit. Returns (bitmap, text, error). Blocking -
 * call from a background thread.
 */
internal fun MainActivity.readSharedPhoto(uri: Uri, useVision: Boolean): Triple<Bitmap?, String?, String?> = try {
    val raw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(contentResolver, uri)) { d, _, _ ->
            d.isMutableRequired = false
            d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
    } else {
        @Suppress("DEPRECATION")
        MediaStore.Images.Media.getBitmap(contentResolver, uri)
    }
    // A HARDWARE-config bitmap keeps its pixels in graphics memory where they can't be read
    // directly, so it is copied to an immutable ARGB_8888 bitmap; other configs pass through
    // unchanged.
    val bmp = if (raw.config == Bitmap.Config.HARDWARE) raw.copy(Bitmap.Config.ARGB_8888, false) else raw
    if (useVision) {
        // Vision mode: quick OCR as a prefilter, then the vision reader.
        try {
            val quick = quickOcrText(bmp)
            lastPrefilterText = quick
            lastTranscription = visionTranscribe(bmp, quick = quick)
            Triple(bmp, lastTranscription, null)
        } catch (ce: CancellationException) {
            throw ce // cancellation must propagate
        } catch (e: Throwable) {
            Triple(bmp, null, "AI photo reading failed: ${e.message ?: e.javaClass.simpleName}")
        }
    } else {
        // On-device ML Kit in 4 orientations, combined by OcrOrder.analyze.
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        var err: String? = null
        val orients = mutableListOf<List<OcrLine>>()
        for (deg in intArrayOf(0, 90, 180, 270)) {
            // Each rotation gets its own latch, released by whichever listener fires, so the loop
            // blocks until that rotation finishes or 120 seconds pass.
            val latch = CountDownLatch(1)
            var gathered: List<OcrLine> = emptyList()
            recognizer.process(InputImage.fromBitmap(bmp, deg))
                .addOnSuccessListener { t ->
                    gathered = t.textBlocks.flatMap { it.lines }.mapNotNull { l ->
                        val box = l.boundingBox ?: return@mapNotNull null
                        OcrLine(l.text, box.left, box.top, box.right, box.bottom, l.confidence)
                    }
                    latch.countDown()
                }
                .addOnFailureListener { e ->
                    // Turn recognizer-not-ready errors into plain reader language.
                    err = if (e is MlKitException &&
                        (e.errorCode == MlKitException.UNAVAILABLE || e.errorCode == MlKitException.INTERNAL))
                        "The on-device text recognizer is still being set up by Google Play (one-time). Try again in a minute."
                    else e.message
                    latch.countDown()
                }
            // A timeout sets an error only if no listener error arrived; the rotation's lines,
            // possibly empty, are still added before the loop stops.
            if (!latch.await(120, TimeUnit.SECONDS) && err == null) err = "Reading timed out - try again."
            orients.add(gathered)
            if (err != null) break
        }
        recognizer.close()
        // All four lists exist only when no rotation failed or timed out. For example, a failure
        // at 180 degrees breaks the loop with three lists, so the else branch returns the error
        // with no text.
        if (orients.size == 4) {
            val best = OcrOrder.analyze(orients)
            lastTranscription = best.text
            val warnings = listOfNotNull(
                if (best.multiColumn)
                    "Several columns detected - lines are shown in the order the reader found them, NOT re-ordered. Check the order."
                else null,
                if (best.orientationAmbiguous)
                    "The photo has readable text in more than one direction (for example a sideways card plus the background). The reader picked one direction; check that the right text was read."
                else null,
            )
            // The warnings are joined with a space, so with neither flag set ocrWarning is empty.
            ocrWarning = warnings.joinToString(" ")
            Triple(bmp, best.text, null)
        } else {
            Triple(bmp, null, err)
        }
    }
} catch (ce: CancellationException) {
    throw ce // cancellation must propagate
} catch (e: Exception) {
    Triple(null, null, e.message ?: "could not open the photo")
}
