/*
 * Turns a shared photo or text file into a structured recipe and keeps recipes as JSON files, with
 * their photos, under the app's files directory. A share reaches handleShare, which fills the
 * input box either from the text file or from a photo read on the IO dispatcher. The Read button
 * starts a once-a-second status ticker and hands the text to runReaderBody. parseRead turns a
 * model reply into a RecipeRead, groundRead checks it against the source text, and renderRead
 * shows it so Save can store it through writeRecipe. Album scans, Takeout imports and Google
 * Photos imports all go through runScan, and all coroutines share one MainScope that onDestroy
 * cancels before closing the loaded model.
 */
package app.dorvatia.reader

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.ApplicationExitInfo
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The app's one screen: read a shared photo or text, structure it with the on-device model,
 *  keep it in My recipes, and the scans, imports, backup and model tools around that. */
class MainActivity : Activity() {
    /**
     * Main-thread scope for every coroutine here. Work is moved to IO or Default with withContext,
     * and the result comes back to the main thread before views are touched.
     */
    private val scope = MainScope()

    /**
     * Bound in onCreate. Reading any of these lateinit views before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var status: TextView
    lateinit var readBtn: Button
    lateinit var stopScanBtn: View
    lateinit var dlBtn: View
    private lateinit var input: EditText
    private lateinit var photo: ImageView
    private lateinit var result: TextView
    private lateinit var saveBtn: Button
    private lateinit var savedList: LinearLayout
    private lateinit var question: EditText

    /**
     * Filled on first use by sharedModel and closed in onDestroy. A null value means no model has
     * been loaded yet.
     */
    var llm: LocalLlm? = null
    /**
     * Set by startRead to the ticker job. The same job is also passed straight to runReaderBody.
     */
    var tickerJob: Job? = null
    /**
     * Cleared on every new share. saveShownRead stores it as the recipe's ocrText, with null saved
     * as "".
     */
    var lastPrefilterText: String? = null
    var lastTranscription: String? = null
    /**
     * Cleared on every share and appended under the recipe hint once the shared photo has been
     * read.
     */
    var ocrWarning: String = ""
    /**
     * Saved as readDiag by saveShownRead.
     */
    var lastReadDiag: String = ""
    /**
     * Starts as "text"; visionTranscribe switches it to "vision" before the model reads the image.
     */
    var readMode: String = "text"
    /**
     * Written only when the vision read returns. A read that throws leaves the previous value.
     */
    var lastReadMs: Long = 0L
    /**
     * Volatile because the Stop button sets it on the main thread while the speed test runs on
     * Dispatchers.Default.
     */
    @Volatile var speedStop: Boolean = false

    /**
     * The reading that Save would store. It is null while a saved recipe or an unparseable reply
     * is shown, and saving is disabled then.
     */
    private var shownRead: RecipeRead? = null
    /**
     * Follows the latest shared photo and is null when that photo could not be decoded.
     * saveShownRead and speedTest both read it.
     */
    private var shownBitmap: Bitmap? = null
    /**
     * URI string of the latest share, saved as the recipe's sourceUri.
     */
    private var sharedSource: String = ""
    /**
     * The running scan. Stop cancels it, and runScan cancels it before starting another.
     */
    private var scanJob: Job? = null
    /**
     * Token from the last successful authorization. It is passed to disconnect and cleared only
     * when disconnect reports success.
     */
    private var photosToken: String? = null

    /**
     * Binds every view with requireViewById, which throws if the layout lacks an id, then wires
     * the buttons. After that it lists saved recipes, shows the last Read run's diagnosis and
     * handles the launching intent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main)
        status = requireViewById(R.id.status)
        readBtn = requireViewById(R.id.readBtn)
        stopScanBtn = requireViewById(R.id.stopScanBtn)
        dlBtn = requireViewById(R.id.dlBtn)
        input = requireViewById(R.id.input)
        photo = requireViewById(R.id.photo)
        result = requireViewById(R.id.result)
        saveBtn = requireViewById(R.id.saveBtn)
        savedList = requireViewById(R.id.savedList)
        question = requireViewById(R.id.question)

        readBtn.setOnClickListener { startRead() }
        saveBtn.setOnClickListener { saveShownRead() }
        requireViewById<View>(R.id.scanBtn).setOnClickListener { scanAlbum() }
        // Cancellation lands in runScan's CancellationException branch, which reports the stop.
        stopScanBtn.setOnClickListener { scanJob?.cancel() }
        requireViewById<View>(R.id.takeoutBtn).setOnClickListener {
            // The picked folder arrives in onActivityResult under REQ_TAKEOUT.
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_TAKEOUT)
        }
        // authorize reports back through onPhotosAuth.
        requireViewById<View>(R.id.photosBtn).setOnClickListener { PhotosAuth.authorize(this, ::onPhotosAuth) }
        requireViewById<View>(R.id.disconnectBtn).setOnClickListener {
            // May pass a null token when no authorization happened in this session.
            PhotosAuth.disconnect(this, photosToken) { ok, msg ->
                if (ok) photosToken = null
                status.text = msg
            }
        }
        requireViewById<View>(R.id.backupBtn).setOnClickListener {
            startActivityForResult(
                Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/json").putExtra(Intent.EXTRA_TITLE, "recipes-backup.json"),
                REQ_BACKUP,
            )
        }
        requireViewById<View>(R.id.restoreBtn).setOnClickListener {
            startActivityForResult(
                Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json"),
                REQ_RESTORE,
            )
        }
        // The button stays disabled while the download runs, so one tap starts one download.
        dlBtn.setOnClickListener {
            dlBtn.isEnabled = false
            status.text = "Downloading the model..."
            scope.launch {
                // An empty string means success, as the checks below treat it.
                val err = downloadError()
                status.text = err.ifEmpty { "The model is ready. Share a photo or scan an album." }
                dlBtn.isEnabled = true
                // Hidden after success; shown again on error so the user can retry.
                dlBtn.visibility = if (err.isEmpty()) View.GONE else View.VISIBLE
            }
        }
        requireViewById<View>(R.id.askBtn).setOnClickListener { ask() }
        requireViewById<View>(R.id.speedBtn).setOnClickListener { speedTest() }
        requireViewById<View>(R.id.speedStopBtn).setOnClickListener { speedStop = true }

        renderSavedList()
        // The crumbs from the previous Read run and the latest process exit are summarized. A
        // missing crumb file counts as no crumbs, and a null summary leaves the status as it is.
        DiagState.summarize(crumbFile().takeIf { it.exists() }?.readLines() ?: emptyList(), lastExit())
            ?.let { status.text = it }
        // A share sent while the activity already exists comes through onNewIntent instead, which
        // calls the same handler.
        handleShare(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleShare(intent)
    }

    override fun onDestroy() {
        // The scope is cancelled first, then the model is closed.
        scope.cancel()
        llm?.close()
        super.onDestroy()
    }

    // ---- files ---------------------------------------------------------------------------

    fun modelFile(): File = File(filesDir, "model.litertlm")

    /**
     * mkdirs runs on every call, so callers can write into the returned directory straight away.
     */
    fun recipePhotosDir(): File = File(filesDir, "recipe_photos").apply { mkdirs() }

    fun takeoutDir(): File = File(filesDir, "takeout").apply { mkdirs() }

    private fun recipesDir(): File = File(filesDir, "recipes").apply { mkdirs() }

    private fun scanStateFile(): File = File(filesDir, "scan_state.json")

    private fun crumbFile(): File = File(filesDir, "read_crumbs.txt")

    /**
     * File.length() is 0 for a missing file, so this is false until a downloaded model has been
     * renamed into place.
     */
    private fun modelReady(): Boolean = modelFile().length() > 0

    /** Every saved recipe, newest first. */
    fun loadRecipes(): List<SavedRecipe> =
        (recipesDir().listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
            .mapNotNull { f -> runCatching { RecipeJson.fromJson(JSONObject(f.readText())) }.getOrNull() }
            .sortedWith(RecipesByNewest())

    /**
     * The file name comes from the recipe id, so saving the same id again replaces the earlier
     * file.
     */
    fun writeRecipe(r: SavedRecipe) =
        AtomicWrites.writeText(File(recipesDir(), "${r.id}.json"), RecipeJson.toJson(r).toString())

    /**
     * Maps a source key to the reader version recorded for it, which ScanLedger.needsRead compares
     * with READER_VERSION. A missing file gives an empty map.
     */
    fun loadScanState(): MutableMap<String, String> =
        if (scanStateFile().exists()) ScanLedger.parse(scanStateFile().readText()).toMutableMap() else mutableMapOf()

    /**
     * Written atomically, so an interrupted save does not leave a half-written ledger.
     */
    fun saveScanState(map: Map<String, String>) = AtomicWrites.writeText(scanStateFile(), ScanLedger.serialize(map))

    /** Records that a Read run reached [stage], as "<millis> <stage>", for [DiagState]. */
    @Synchronized
    fun diagCrumb(stage: String) = crumbFile().appendText("${System.currentTimeMillis()} $stage\n")

    /**
     * Reports the latest process exit, and whether its reason counts as abnormal, for DiagState.
     */
    private fun lastExit(): DiagState.Exit? {
        // getHistoricalProcessExitReasons exists only from Android 11 (API R).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        // pid 0 with maxNum 1 asks for only the newest exit record of this package.
        val info = getSystemService(ActivityManager::class.java)
            ?.getHistoricalProcessExitReasons(packageName, 0, 1)?.firstOrNull() ?: return null
        // Reasons outside this set count as normal exits, such as the user closing the app.
        val abnormal = info.reason in setOf(
            ApplicationExitInfo.REASON_CRASH, ApplicationExitInfo.REASON_CRASH_NATIVE,
            ApplicationExitInfo.REASON_ANR, ApplicationExitInfo.REASON_LOW_MEMORY,
            ApplicationExitInfo.REASON_SIGNALED, ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
        )
        // A blank or missing description falls back to the numeric reason code.
        val label = info.description?.takeIf { it.isNotBlank() } ?: "exit reason ${info.reason}"
        return DiagState.Exit(label, abnormal, info.timestamp)
    }

    // ---- sharing and reading -------------------------------------------------------------

    private fun handleShare(i: Intent?) {
        // Only ACTION_SEND carries a share. Launcher starts and other intents are ignored.
        if (i?.action != Intent.ACTION_SEND) return
        val uri = i.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java) ?: return
        sharedSource = uri.toString()
        // Per-share state is reset so the previous share's OCR text and warning are not saved with
        // this one.
        lastPrefilterText = null
        ocrWarning = ""
        // Text files are read on the main thread. A null result means the file could not be
        // opened.
        if (i.type?.startsWith("text/") == true) {
            val text = readUriText(uri)
            if (text == null) status.text = "Could not open the shared file." else showText(text, null)
            return
        }
        status.text = "Reading the photo..."
        // Decided once, before the background read: the vision path is used only when the model
        // file is in place.
        val useVision = modelReady()
        scope.launch {
            // readSharedPhoto returns the bitmap, the text and an error message; any of them may
            // be null.
            val (bmp, text, err) = withContext(Dispatchers.IO) { readSharedPhoto(uri, useVision) }
            if (bmp != null) {
                photo.setImageBitmap(bmp)
                photo.visibility = View.VISIBLE
            }
            shownBitmap = bmp
            // Uses ocrWarning as it stands after the read. The fallback message covers a missing
            // text with no error given.
            if (text == null) status.text = err ?: "Could not read the photo." else showText(text, ocrWarning)
        }
    }

    /**
     * The status shows the recipe-likeness label and the warning, one per line. Null or blank
     * parts are dropped, so both empty leaves the status blank.
     */
    private fun showText(text: String, warning: String?) {
        input.setText(text)
        status.text = listOfNotNull(RecipeHint.label(RecipeHint.score(text), text.isNotBlank()), warning)
            .filter { it.isNotBlank() }.joinToString("\n")
    }

    /**
     * The crumb file is deleted first, so the crumbs describe only this run. Read stays disabled
     * from here, while runReaderBody gets the text, the ticker to stop and the stage holder.
     */
    private fun startRead() {
        val text = input.text.toString()
        if (text.isBlank()) {
            status.text = "Share a recipe photo or type the recipe first."
            return
        }
        readBtn.isEnabled = false
        crumbFile().delete()
        diagCrumb("read_start")
        // An AtomicReference because the stage can be set from worker threads while the ticker
        // reads it on the main thread.
        val stage = AtomicReference("starting")
        val t0 = System.currentTimeMillis()
        val ticker = scope.launch {
            while (true) {
                // Whole seconds by integer division: after 12,700 ms the ticker shows 12 s.
                status.text = "Reading: ${stage.get()} - ${(System.currentTimeMillis() - t0) / 1000} s"
                delay(1000)
            }
        }
        tickerJob = ticker
        scope.launch { runReaderBody(ticker, text, stage) }
    }

    /** Quick on-device text of [bmp], upright only. */
    fun quickOcrText(bmp: Bitmap): String {
        val reco = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        return try { Tasks.await(reco.process(InputImage.fromBitmap(bmp, 0))).text } finally { reco.close() }
    }

    /** The model reads [bmp] (with [engine], else the shared model); [quick] is the quick text
     *  scan of the same photo, given as a hint. Times the read in [lastReadMs]. */
    fun visionTranscribe(bmp: Bitmap, engine: LocalLlm? = null, quick: String? = null): String {
        val model = engine ?: sharedModel()
        val file = File.createTempFile("vision", ".png", cacheDir)
        try {
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            readMode = "vision"
            val t0 = System.currentTimeMillis()
            // The quick scan text is added as a hint only when it has content.
            val prompt = "Transcribe the recipe in this photo exactly as printed, line by line. " +
                "If the photo holds no recipe, answer NO RECIPE TEXT." +
                if (quick.isNullOrBlank()) "" else "\nA quick text scan of the photo read:\n$quick"
            val out = model.readImage(VISION_SYSTEM, file.absolutePath, prompt)
            lastReadMs = System.currentTimeMillis() - t0
            return out
        } finally {
            file.delete()
        }
    }

    /** The photo at [uri], sampled down so that its longer side is about [maxSide]; null when
     *  it can't be opened or decoded. */
    fun decodeScaled(uri: Uri, maxSide: Int): Bitmap? = try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
    } catch (e: Exception) {
        null
    }

    /** The model kept for the app's reads, loaded on first use. */
    private fun sharedModel(): LocalLlm = llm ?: LocalLlm(this, modelFile().absolutePath).also { llm = it }

    /**
     * Every text prompt goes out with TEXT_SYSTEM to the shared model, which loads it on the first
     * call.
     */
    fun llmGenerate(prompt: String): String = sharedModel().generate(TEXT_SYSTEM, prompt)

    /**
     * Asks for exactly the keys that parseRead reads back: name, category, yield, ingredients and
     * steps.
     */
    fun structuringPrompt(text: String): String =
        "Turn the recipe text below into one JSON object with the keys name, category, yield, " +
            "ingredients (an array of strings, one per ingredient line, with its amount) and steps " +
            "(an array of strings). Use only what the text says; leave out what it doesn't.\n\n" +
            "RECIPE TEXT:\n$text"

    /**
     * All given recipes go in, one line each, with ingredients joined by "; " and steps joined by
     * spaces.
     */
    fun buildAssistantPrompt(q: String, recipes: List<SavedRecipe>): String =
        "Answer the question using only the saved recipes below. If they don't answer it, say so.\n\n" +
            "SAVED RECIPES:\n" +
            recipes.joinToString("\n") { r ->
                "${r.name}: ingredients: ${r.ingredients.joinToString("; ")}; steps: ${r.steps.joinToString(" ")}"
            } +
            "\n\nQUESTION: $q"

    /** The model's reply as a reading, or null when it is not the JSON object asked for. */
    fun parseRead(out: String): RecipeRead? {
        // Takes the span from the first '{' to the last '}', so prose or fences around the object
        // are ignored. In "Here: {\"name\":\"Bread\"} done" only the braces and what lies between
        // them are parsed.
        val start = out.indexOf('{')
        val end = out.lastIndexOf('}')
        // No opening brace, or a closing brace only before it, means there is no object to parse.
        if (start < 0 || end < start) return null
        val o = try { JSONObject(out.substring(start, end + 1)) } catch (e: Exception) { return null }
        // Gives null when the key is absent or not an array. Entries are taken through optString,
        // so a non-string entry becomes its string form.
        fun list(key: String) = o.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.optString(it) } }
        val ingredients = list("ingredients")
        val steps = list("steps")
        // At least one of the two lists must be present. A blank name becomes null, a blank
        // category becomes "Other", and a missing yield becomes "".
        if (ingredients == null && steps == null) return null
        return RecipeRead(
            o.optString("name").takeIf { it.isNotBlank() }, o.optString("category").ifBlank { "Other" },
            o.optString("yield"), ingredients, steps,
        )
    }

    /** Checks [read] against the text it came from ([source]) and the quick text scan ([ocr]):
     *  unconfirmed ingredient lines get "⚠ ", unsupported steps and yield are dropped, and what
     *  was found goes into checkNotes. */
    fun groundRead(read: RecipeRead, source: String, ocr: String?): RecipeRead {
        val notes = mutableListOf<String>()
        val ingredients = read.ingredients ?: emptyList()
        val lineResults = ingredients.map { GroundingCheck.checkLine(it, source) }
        val questionable = QuantityCheck.flaggedIndexes(ingredients)
        // The OCR cross-check runs only when quick OCR text exists; otherwise no line is flagged
        // by it.
        val unconfirmed = if (ocr.isNullOrBlank()) emptySet()
            else ReaderCrossCheck.unconfirmedQuantityLines(ocr, ingredients)
        val flagged = ingredients.indices.filter {
            !lineResults[it].grounded || it in questionable || it in unconfirmed
        }.toSet()
        val marked = ingredients.mapIndexed { i, l -> if (i in flagged) "⚠ $l" else l }
        // Only the first ungrounded line is described in the notes, but all such lines are counted
        // in unverifiedCount.
        lineResults.firstOrNull { !it.grounded }?.let {
            notes += "Not found in the photo's text: " + (it.missingWords + it.unmatchedQuantities)
                .joinToString(", ") + " (in \"${it.line}\")."
        }
        if (unconfirmed.isNotEmpty()) notes += "${unconfirmed.size} amount(s) differ from the quick text scan of the photo."
        QuantityCheck.flaggedRawLines(source).firstOrNull()?.let {
            notes += "The photo's text has an amount that may be misread: \"$it\"."
        }
        val steps = read.steps ?: emptyList()
        // Steps with a support score of at least 0.5 stay, in their original order.
        val kept = steps.filter { GroundingCheck.stepSupport(it, source) >= 0.5 }
        if (kept.size < steps.size) {
            notes += "${steps.size - kept.size} step(s) were left out: the photo's text does not support them."
        }
        // The first element of the diff lists numbers that appear in the output but not in the
        // source. The warning prefix adds no digits, so marked lines compare like the plain ones.
        val added = NumberDiff.diff((marked + kept).joinToString("\n"), source).first
        if (added.isNotEmpty()) notes += "Numbers not in the photo's text: ${added.joinToString(", ")}."
        // An unsupported yield is blanked rather than kept.
        val yieldText = read.yieldText.takeIf { GroundingCheck.yieldSupported(it, source) } ?: ""
        return RecipeRead(read.name, read.category, yieldText, marked, kept).apply {
            checkNotes = notes
            // The union of all flagged indexes, so a line caught by two checks counts once.
            unverifiedCount = flagged.size
            missing = lineResults.flatMap { it.missingWords }.distinct()
        }
    }

    /**
     * Builds the plain-text view: the name or "(untitled recipe)", an optional "Makes:" line,
     * bulleted ingredients, steps numbered from 1, then the check notes under their own heading.
     * trimEnd drops the final newline.
     */
    private fun recipeText(name: String?, yieldText: String, ingredients: List<String>, steps: List<String>, notes: List<String>) =
        buildString {
            append(name ?: "(untitled recipe)").append('\n')
            if (yieldText.isNotBlank()) append("Makes: ").append(yieldText).append('\n')
            append("\nIngredients:\n")
            ingredients.forEach { append("• ").append(it).append('\n') }
            append("\nSteps:\n")
            steps.forEachIndexed { i, s -> append(i + 1).append(". ").append(s).append('\n') }
            if (notes.isNotEmpty()) append("\nCheck against the original:\n")
            notes.forEach { append("- ").append(it).append('\n') }
        }.trimEnd()

    /**
     * Keeps the reading so Save stores exactly what is shown.
     */
    fun renderRead(r: RecipeRead) {
        shownRead = r
        result.text = recipeText(r.name, r.yieldText, r.ingredients ?: emptyList(), r.steps ?: emptyList(), r.checkNotes)
        saveBtn.isEnabled = true
    }

    /**
     * Nothing can be saved from a raw reply, so Save is disabled and shownRead is cleared.
     */
    fun renderUnparseable(out: String) {
        shownRead = null
        result.text = "The reply could not be turned into a recipe. This is what the reader wrote:\n\n$out"
        saveBtn.isEnabled = false
    }

    // ---- My recipes ----------------------------------------------------------------------

    private fun savedRecipe(read: RecipeRead, bitmap: Bitmap?, source: String, note: String, ocr: String, transcription: String, diag: String): SavedRecipe {
        // The current millisecond becomes both the id and createdAt, and the id names the JSON
        // file and the JPEG.
        val now = System.currentTimeMillis()
        return SavedRecipe().apply {
            id = now.toString()
            createdAt = now
            name = read.name ?: "(untitled recipe)"
            category = read.category
            ingredients = read.ingredients ?: emptyList()
            steps = read.steps ?: emptyList()
            yieldText = read.yieldText
            unverifiedCount = read.unverifiedCount
            notes = read.checkNotes
            missing = read.missing
            sourceUri = source
            sourceNote = note
            readerVersion = READER_VERSION
            ocrText = ocr
            this.transcription = transcription
            readDiag = diag
            // The JPEG (quality 90) is written before the record, so photoFile names a file
            // already on disk when writeRecipe runs.
            if (bitmap != null) {
                File(recipePhotosDir(), "$id.jpg").outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                photoFile = "$id.jpg"
            }
            writeRecipe(this)
        }
    }

    private fun saveShownRead() {
        val read = shownRead ?: return
        // The source note is set only when a photo was shared. The transcription saved is the
        // input box text as it stands, including any edits.
        savedRecipe(read, shownBitmap, sharedSource, if (shownBitmap != null) "Read from a shared photo." else "",
            lastPrefilterText ?: "", input.text.toString(), lastReadDiag)
        // Disabled after saving, so one shown reading gives at most one saved recipe through this
        // button.
        saveBtn.isEnabled = false
        status.text = "Saved to My recipes."
        renderSavedList()
    }

    /** Saves a recipe found by a scan: "added", or "dupe" when this reader version already
     *  saved one from the same source. */
    @Synchronized
    fun saveScannedRecipe(read: RecipeRead, bitmap: Bitmap, key: String, note: String, ocr: String, transcription: String, inputInfo: String): String {
        // Loading, checking and writing all happen under the activity's lock, so two scan workers
        // with the same key can't both pass the check. A match needs the same sourceUri and a
        // saved reader version that needsRead does not ask to re-read.
        if (loadRecipes().any { it.sourceUri == key && !ScanLedger.needsRead(it.readerVersion, READER_VERSION) }) return "dupe"
        savedRecipe(read, bitmap, key, note, ocr, transcription, inputInfo)
        return "added"
    }

    /**
     * Rebuilt from disk on every call, in the newest-first order of loadRecipes. A blank reader
     * version shows as "?".
     */
    fun renderSavedList() {
        savedList.removeAllViews()
        for (r in loadRecipes()) {
            savedList.addView(TextView(this).apply {
                text = "${r.name}\n${r.sourceNote} (reader ${r.readerVersion.ifBlank { "?" }})".trim()
                setPadding(0, 12, 0, 12)
                setOnClickListener { showSaved(r) }
            })
        }
    }

    /**
     * Clearing shownRead keeps a saved recipe from being saved again. A missing or unreadable
     * photo decodes to null and hides the image view.
     */
    private fun showSaved(r: SavedRecipe) {
        shownRead = null
        saveBtn.isEnabled = false
        result.text = recipeText(r.name, r.yieldText, r.ingredients, r.steps, r.notes)
        val bmp = r.photoFile.takeIf { it.isNotBlank() }?.let { BitmapFactory.decodeFile(File(recipePhotosDir(), it).path) }
        photo.setImageBitmap(bmp)
        photo.visibility = if (bmp != null) View.VISIBLE else View.GONE
    }

    // ---- scans ---------------------------------------------------------------------------

    private fun scanAlbum() {
        // Android 13 (API 33) and later ask for READ_MEDIA_IMAGES in place of external storage
        // access.
        val perm = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES
            else Manifest.permission.READ_EXTERNAL_STORAGE
        if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult, which calls scanAlbum again once
            // access is granted.
            requestPermissions(arrayOf(perm), REQ_PHOTOS_PERMISSION)
            return
        }
        scope.launch {
            val albums = withContext(Dispatchers.IO) { loadAlbums() }
            if (albums.isEmpty()) {
                status.text = "No photo albums found on this device."
                return@launch
            }
            // The tapped row's index picks the album, whose name goes on to the range dialog.
            AlertDialog.Builder(this@MainActivity).setTitle("Scan which album?")
                .setItems(albums.map { "${it.name} (${it.count})" }.toTypedArray()) { _, i -> chooseAlbumRange(albums[i].name) }
                .show()
        }
    }

    private fun chooseAlbumRange(album: String) {
        // Thirty days is 2,592,000,000 ms. The Long literal keeps the product from overflowing
        // Int, whose largest value is about 2.147 billion.
        val monthAgo = System.currentTimeMillis() - 30L * 24 * 3600 * 1000
        // Matched by position to the labels below: each pair goes to chooseRange as its count
        // limit and its time bound.
        val ranges = listOf(50 to 0L, Int.MAX_VALUE to 0L, Int.MAX_VALUE to monthAgo)
        AlertDialog.Builder(this).setTitle(album)
            .setItems(arrayOf("Newest 50 photos", "All photos", "Photos of the last 30 days")) { _, i ->
                runScan { chooseRange(album, ranges[i].first, ranges[i].second) }
            }
            .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_PHOTOS_PERMISSION) return
        // An empty result, as when the request is interrupted, is treated as a refusal.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) scanAlbum()
        else status.text = "Scanning an album needs access to your photos."
    }

    /** Runs a scan with the Stop button shown; a stop keeps what was decided before it. */
    private fun runScan(scan: suspend () -> Unit) {
        // Cancels any running scan before starting the next. The CancellationException is
        // rethrown, so the job still ends as cancelled after the status and list are updated.
        scanJob?.cancel()
        stopScanBtn.visibility = View.VISIBLE
        scanJob = scope.launch {
            try {
                scan()
            } catch (e: CancellationException) {
                status.text = "Scan stopped. Photos checked before the stop are remembered."
                renderSavedList()
                throw e
            } finally {
                stopScanBtn.visibility = View.GONE
            }
        }
    }

    suspend fun scanForRecipes(uris: List<Uri>) {
        // Counts the URIs whose ledger entry needs no re-read. With 120 photos and 30 already
        // recorded, the note reads "30 of 120 photos were scanned before and are skipped."
        val before = scanRecipesScanState().let { state -> uris.count { !ScanLedger.needsRead(state[it.toString()], READER_VERSION) } }
        val note = if (before > 0) "$before of ${uris.size} photos were scanned before and are skipped. " else ""
        scanRecipeUris(uris, modelReady(), note, "Found by a scan of your gallery.")
    }

    /** The Takeout folder's children: lines for what can't be imported, and its .zip parts. */
    fun listZipParts(treeUri: Uri): Pair<List<String>, List<Pair<String, Uri>>> {
        // Queries the direct children of the picked tree's root document.
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri))
        val lines = mutableListOf<String>()
        val parts = mutableListOf<Pair<String, Uri>>()
        val cols = arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME)
        contentResolver.query(children, cols, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                // Rows without a display name are skipped.
                val name = c.getString(1) ?: continue
                when (TakeoutImport.classifyArchive(name)) {
                    TakeoutImport.ArchiveKind.ZIP ->
                        parts += name to DocumentsContract.buildDocumentUriUsingTree(treeUri, c.getString(0))
                    TakeoutImport.ArchiveKind.UNSUPPORTED_FORMAT ->
                        lines += "$name can't be read here (choose .zip when you export from Takeout)"
                    TakeoutImport.ArchiveKind.NOT_ARCHIVE -> lines += "$name is not an archive"
                }
            }
        }
        // The .zip parts are ordered with ZipPartsComparator; the lines keep query order.
        return lines to parts.sortedWith(ZipPartsComparator())
    }

    private suspend fun importTakeout(treeUri: Uri) {
        // The part listing comes back as the problem lines and the ordered parts.
        val (lines, parts) = withContext(Dispatchers.IO) { listTakeoutParts(treeUri) }
        if (parts.isEmpty()) {
            status.text = "No .zip parts in that folder." +
                if (lines.isEmpty()) " It is empty." else " Found: ${lines.joinToString("; ")}."
            return
        }
        val scanState = takeoutScanState()
        // The counters are IntRefs so takeoutPartStats can add to them across every part. It also
        // fills pending with the URIs left to scan.
        val oversized = Ref.IntRef()
        val images = Ref.IntRef()
        val already = Ref.IntRef()
        val candidates = Ref.IntRef()
        val failedDecode = Ref.IntRef()
        val pending = ArrayList<Uri>()
        val problems = lines.toMutableList()
        // One text recognizer serves all parts and is closed in the finally block, even when a
        // part fails or the scan is stopped.
        val reco = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        try {
            for ((i, part) in parts.withIndex()) {
                status.text = "Reading Takeout part ${i + 1} of ${parts.size}: ${part.first}..."
                // A corrupt or unreadable part is recorded in the problems and the loop moves on
                // to the next part.
                try {
                    takeoutPartStats(part.second, cacheDir, oversized, images, scanState, already, pending,
                        candidates, failedDecode, reco)
                } catch (e: TakeoutImport.ArchiveCorruptException) {
                    problems += "${part.first}: ${e.message}"
                } catch (e: IOException) {
                    problems += "${part.first}: ${e.message ?: "could not be read"}"
                }
            }
        } finally {
            reco.close()
        }
        // The summary note leads the results. Each problem is followed by ". ", so the note stays
        // one run of sentences.
        val note = "Takeout: ${images.element} images, ${oversized.element} too large, ${already.element} " +
            "already scanned, ${candidates.element} recipe candidates, ${failedDecode.element} could not be decoded. " +
            problems.joinToString("") { "$it. " }
        scanRecipeUris(pending, modelReady(), note, "Imported from Google Takeout.")
    }

    /**
     * A token starts the Google Photos import as a scan. A consent request opens the consent
     * screen, whose result returns through onActivityResult and comes back here.
     */
    private fun onPhotosAuth(res: PhotosAuth.Result) {
        when (res) {
            is PhotosAuth.Result.Token -> {
                photosToken = res.token
                runScan { importFromPhotos(res.token) }
            }
            is PhotosAuth.Result.NeedConsent ->
                startIntentSenderForResult(res.pendingIntent.intentSender, REQ_CONSENT, null, 0, 0, 0)
            is PhotosAuth.Result.Failure -> status.text = res.message
        }
    }

    private suspend fun importFromPhotos(token: String) {
        // Picked photos are downloaded into this directory and then scanned as file URIs.
        val dir = File(filesDir, "google_photos").apply { mkdirs() }
        var created: PhotosPicker.Session? = null
        try {
            var session = withContext(Dispatchers.IO) { createPickerSession(token) }
            // Recorded as soon as the session exists, so the finally block deletes it however the
            // import ends.
            created = session
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(session.pickerUri)))
            status.text = "Pick your recipe photos in Google Photos, then come back here."
            val files = withContext(Dispatchers.IO) {
                // A timeout of 0 or less means no deadline. A timeout of 1800 s sets the deadline
                // 30 minutes ahead.
                val deadline = if (session.timeoutSec > 0)
                    System.currentTimeMillis() + (session.timeoutSec * 1000).toLong() else Long.MAX_VALUE
                while (!session.mediaItemsSet && System.currentTimeMillis() < deadline) {
                    // Waits the session's poll interval between checks, for example 5,000 ms for 5
                    // s.
                    delay((session.pollIntervalSec * 1000).toLong())
                    session = fetchPickerSession(token, session)
                }
                val out = ArrayList<Uri>()
                var pageToken: String? = null
                // Follows nextPageToken page by page and stops at the first page without one.
                // Videos are skipped.
                while (session.mediaItemsSet) {
                    val page = listPickedPage(token, session, pageToken)
                    for (item in page.items.filter { !it.isVideo }) {
                        val dest = PhotosPicker.localFileFor(dir, item)
                        downloadPickedPhoto(item, token, dest)
                        out += Uri.fromFile(dest)
                    }
                    pageToken = page.nextPageToken ?: break
                }
                out
            }
            // Still unset here means the deadline passed before anything was picked.
            if (!session.mediaItemsSet) {
                status.text = "No photos were picked in Google Photos in time."
                return
            }
            scanRecipeUris(files, modelReady(), "Google Photos: ${files.size} photo(s) downloaded. ",
                "Imported from Google Photos.")
        } catch (e: PhotosPicker.ApiException) {
            status.text = e.message
        } catch (e: IOException) {
            status.text = "Could not reach Google Photos: ${e.message ?: e.javaClass.simpleName}"
        } finally {
            // Runs under NonCancellable, so the picker session is deleted on IO even after Stop
            // cancelled the scan.
            created?.let { withContext(NonCancellable + Dispatchers.IO) { deletePickerSession(token, it) } }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Consent is handled before the RESULT_OK check, so a cancelled consent still goes through
        // fromConsentResult.
        if (requestCode == REQ_CONSENT) {
            onPhotosAuth(PhotosAuth.fromConsentResult(this, data))
            return
        }
        val uri = data?.data
        if (resultCode != RESULT_OK || uri == null) return
        when (requestCode) {
            REQ_TAKEOUT -> runScan { importTakeout(uri) }
            REQ_BACKUP -> scope.launch {
                val n = withContext(Dispatchers.IO) { writeBackupFile(this@MainActivity, uri) }
                // writeBackupFile reports failure as a negative count.
                status.text = if (n < 0) "The backup could not be written." else "Backed up $n recipe(s) with their photos."
            }
            REQ_RESTORE -> scope.launch {
                // countRestoredRecipes uses -1 for an unreadable file and -2 for a file without
                // recipes; other values are the count restored.
                status.text = when (val n = withContext(Dispatchers.IO) { countRestoredRecipes(uri) }) {
                    -1 -> "That file could not be read as a backup."
                    -2 -> "That file has no recipes in it."
                    else -> "Restored $n recipe(s)."
                }
                renderSavedList()
            }
        }
    }

    // ---- model tools ---------------------------------------------------------------------

    /** Streams the model into [modelFile] through a temp file; "" when done, else the error. */
    fun downloadModel(): String {
        // Blocking network and file work, so it must run off the main thread. Bytes go to a
        // ".part" file that is renamed only after a complete download, so modelReady never sees a
        // partial model. A "model.url" system property replaces MODEL_URL.
        val dest = modelFile()
        val tmp = File(dest.parentFile, dest.name + ".part")
        return try {
            val c = URL(System.getProperty("model.url") ?: MODEL_URL).openConnection() as HttpURLConnection
            c.connectTimeout = 20_000
            c.readTimeout = 60_000
            // Only a 2xx response is read; anything else returns a message with the status code.
            if (c.responseCode !in 200..299) return "The model download failed (HTTP ${c.responseCode}). Try again later."
            // -1 when the server sends no length; the size checks below then do nothing.
            val total = c.contentLengthLong
            var done = 0L
            var shown = 0L
            c.inputStream.use { inp ->
                tmp.outputStream().use { out ->
                    val buf = ByteArray(256 * 1024)
                    while (true) {
                        val n = inp.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // 16 shl 20 is 16 MiB, so progress is posted about every 16 MiB. The
                        // status text is set through runOnUiThread because this loop runs off the
                        // main thread.
                        if (done - shown >= 16L shl 20) {
                            shown = done
                            // shr 20 converts bytes to whole MiB: 50,331,648 bytes shows as 48 MB.
                            val mb = done shr 20
                            runOnUiThread {
                                status.text = "Downloading the model: $mb MB" + if (total > 0) " of ${total shr 20} MB" else ""
                            }
                        }
                    }
                }
            }
            // A known length that was not fully received counts as a cut-off download.
            if (total > 0 && done != total) return "The model download was cut off. Try again."
            if (!tmp.renameTo(dest)) return "The model could not be put in place."
            ""
        } catch (e: Exception) {
            "The model download failed: ${e.message ?: e.javaClass.simpleName}. Check the connection and try again."
        } finally {
            // After a successful rename the .part file no longer exists; after a failure this
            // removes the partial data.
            tmp.delete()
        }
    }

    private fun ask() {
        val q = question.text.toString().trim()
        // A blank question does nothing.
        if (q.isEmpty()) return
        status.text = "Looking through your recipes..."
        scope.launch {
            // The answer is built on Dispatchers.Default and shown in the result view.
            result.text = withContext(Dispatchers.Default) { assistantResult(q) }
            status.text = "Answered from your saved recipes."
        }
    }

    private fun speedTest() {
        val bmp = shownBitmap
        if (bmp == null) {
            status.text = "Share a recipe photo first: the speed test reads it."
            return
        }
        // Reset before each run, so a Stop from an earlier test doesn't end this one.
        speedStop = false
        status.text = "Speed test running: CPU, then GPU..."
        scope.launch {
            val (summary, cpu, gpu) = withContext(Dispatchers.Default) { speedTestResult(bmp) }
            status.text = "Speed test finished."
            // A read that returns null is shown as "-".
            result.text = "$summary\nCPU read:\n${cpu ?: "-"}\n\nGPU read:\n${gpu ?: "-"}"
        }
    }

    /**
     * The request codes are distinct so onActivityResult and onRequestPermissionsResult can tell
     * their answers apart.
     */
    companion object {
        /** The reader build recorded in saved recipes and the scan state. */
        const val READER_VERSION = "0.8.2"
        const val REQ_TAKEOUT = 1
        const val REQ_BACKUP = 2
        const val REQ_RESTORE = 3
        const val REQ_CONSENT = 4
        const val REQ_PHOTOS_PERMISSION = 5
        /**
         * The default model download address, used when no "model.url" system property is set.
         */
        const val MODEL_URL =
            "https://huggingface.co/google/gemma-3n-E2B-it-litert-lm/resolve/main/gemma-3n-E2B-it-int4.litertlm"
        /**
         * The system prompt for every text generation through llmGenerate.
         */
        private const val TEXT_SYSTEM = "You read recipes carefully and never add what the text doesn't say."
        /**
         * The system prompt that visionTranscribe sends with each photo.
         */
        private const val VISION_SYSTEM = "You transcribe printed recipes from photos exactly as written."
    }
}
