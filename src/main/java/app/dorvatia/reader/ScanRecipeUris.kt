package app.dorvatia.reader

import android.net.Uri
import android.view.View
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Scan a list of images, automatically, for recipes. Images are processed one
 * at a time: each is handed to the on-device text recogniser ([scanRecipesPrep]) and
 * the recognised text is scored by a heuristic that shortlists "recipe
 * candidates". Only those are read and saved ([scanRecipesResult]). [canRead] tells
 * us whether the on-device AI is set up: without it the shortlist is only
 * reported, and a download button is surfaced.
 *
 * Every image that has been decided on (added, spotted as a duplicate, or
 * looked at and passed over) is remembered in the scan state, so a later scan
 * skips it. Images that could not be opened or failed are NOT remembered, so a
 * later scan gives them another go.
 */
internal suspend fun MainActivity.scanRecipeUris(
    uris: List<Uri>, canRead: Boolean, note: String, sourceLabel: String) {
    val reco = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    var done = 0
    var candidates = 0
    var imported = 0
    var skippedDupes = 0
    var failedOpen = 0
    var notRecipeText = 0
    var reRead = 0
    // A reference box, so scanRecipesResult can add to this count and the total is read after the loop.
    val withReviewLines = Ref.IntRef()
    val seen = withContext(Dispatchers.IO) {
        // Blank source URIs are dropped, so a recipe with no source never matches a photo.
        loadRecipes().map { it.sourceUri }.filter { it.isNotBlank() }.toMutableSet()
    }
    val scanState = withContext(Dispatchers.IO) { loadScanState() }
    try {
        for (uri in uris) {
            val uriStr = uri.toString()
            // Checked before this scan adds anything to seen. True means the photo is already the
            // source of a saved recipe, so a new "added" result counts as a re-read.
            val alreadyHere = uriStr in seen
            // Only this exact stored value skips a photo. A URI with any other value, or none, is
            // read again.
            if (!ScanLedger.needsRead(scanState[uriStr], MainActivity.READER_VERSION)) {
                // Scanned before: either already in My recipes or looked at
                // and passed over. Skipped BEFORE the photo is even opened.
                skippedDupes++
                done++
            } else {
                // Text recognition runs off the main thread. A null result means the image could
                // not be opened or read.
                val prep = withContext(Dispatchers.Default) { scanRecipesPrep(uri, reco) }
                done++
                if (prep == null) failedOpen++
                else if (RecipeHint.isRecipeCandidate(RecipeHint.score(prep))) {
                    candidates++
                    if (canRead) {
                        when (val res = withContext(Dispatchers.Default) {
                            scanRecipesResult(uri, prep, withReviewLines, sourceLabel, alreadyHere, uriStr)
                        }) {
                            "added" -> {
                                imported++
                                if (alreadyHere) reRead++
                                seen.add(uriStr)
                                scanState[uriStr] = MainActivity.READER_VERSION
                                diagCrumb("autoscan_added")
                            }
                            "dupe" -> {
                                skippedDupes++
                                seen.add(uriStr)
                                scanState[uriStr] = MainActivity.READER_VERSION
                            }
                            "notrecipe" -> {
                                // Heuristic waved it through, the AI says it is no
                                // recipe: remember that, so a later scan skips it.
                                notRecipeText++
                                candidates--
                                scanState[uriStr] = MainActivity.READER_VERSION
                            }
                            else -> {
                                // Not remembered: a later scan tries it again.
                                failedOpen++
                                diagCrumb("autoscan_fail $res")
                            }
                        }
                    }
                }
            }
            status.text = note +
                "Scanning: checked $done of ${uris.size} photos" +
                (if (canRead) ", added $imported to My recipes" else ", found $candidates that look like recipes") +
                "..."
        }
    } catch (_: CancellationException) {
        // A stop ends the loop; the summary below says how far the scan got.
    } finally {
        // Errors from closing are swallowed so that saveScanState always runs, even when the loop
        // throws or the coroutine is cancelled. Decisions made before a stop are then kept.
        try { reco.close() } catch (_: Throwable) {}
        saveScanState(scanState)
    }
    stopScanBtn.visibility = View.GONE
    renderSavedList()
    val stopped = done < uris.size
    val msg = StringBuilder()
    if (stopped) msg.append("Scan stopped early: checked $done of ${uris.size}") else msg.append("Scan finished: checked ${uris.size}")
    msg.append(" photos. ")
    if (!canRead) msg.append(
        "Found $candidates photo(s) that look like recipes, but reading and adding them needs the on-device AI model (2.6 GB one-time download). Download it below, then scan the same album again. Nothing was saved, uploaded or deleted.")
    else {
        msg.append("Added $imported recipe(s) to My recipes. ")
        if (withReviewLines.element > 0) msg.append("${withReviewLines.element} of the added recipe(s) have reading notes - open them in My recipes to see what to check against the original photo. ")
        if (skippedDupes > 0) msg.append("$skippedDupes photo(s) were already in My recipes or already scanned. ")
        if (reRead > 0) msg.append(
            "$reRead photo(s) were re-read with the updated reader; the earlier entries were kept, so a recipe may appear twice - the newer entry says so in its note. ")
        if (notRecipeText > 0) msg.append(
            "$notRecipeText photo(s) looked like recipes from text clues but the AI found no recipe text in them, so they were not added. ")
        if (failedOpen > 0) msg.append("$failedOpen photo(s) could not be opened or read. ")
        msg.append(
            "Photos without printed recipe words were skipped, so handwritten or unclear recipes can be missed. Lines marked ⚠ in new entries need checking against the original photo. Nothing was uploaded or deleted.")
    }
    status.text = note + msg
    diagCrumb("autoscan_done added=$imported dupes=$skippedDupes failed=$failedOpen")
    // The download button appears only when the model is missing and at least one photo is worth
    // reading.
    if (!canRead && candidates > 0) dlBtn.visibility = View.VISIBLE
}
