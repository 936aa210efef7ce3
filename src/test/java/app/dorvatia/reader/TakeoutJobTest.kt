/*
 * Runs the Google Takeout import end to end under Robolectric, and checks its archive rules
 * directly. FolderProvider serves a temporary directory as a documents provider whose document ids
 * are file paths. ShadowDocumentsProvider routes Robolectric's query calls into that provider. The
 * first test clicks the Takeout button, answers the folder picker with a tree URI on that
 * provider, and waits for the status text the import writes. The second test calls
 * TakeoutImport.walk, classifyArchive and ZipPartsComparator on in-memory archives, without the
 * activity. The provider must be registered under "test.documents" before a folder is picked,
 * because pickFolder builds its URIs with that authority.
 */
package app.dorvatia.reader

import android.Manifest.permission.MANAGE_DOCUMENTS
import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME
import android.provider.DocumentsContract.Document.COLUMN_DOCUMENT_ID
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.dorvatia.reader.TakeoutImport.ArchiveKind.NOT_ARCHIVE
import app.dorvatia.reader.TakeoutImport.ArchiveKind.UNSUPPORTED_FORMAT
import app.dorvatia.reader.TakeoutImport.ArchiveKind.ZIP
import app.dorvatia.reader.TestSupport.text
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/** The device's documents provider: files, with their paths as document ids. */
class FolderProvider : DocumentsProvider() {
    override fun onCreate() = true
    /**
     * Reports no roots; the tests reach documents only through the tree URIs that pickFolder
     * builds.
     */
    override fun queryRoots(projection: Array<out String>?) = MatrixCursor(arrayOf(Root.COLUMN_ROOT_ID))
    /**
     * Document ids are plain file paths, so File(id) is the document itself and one row describes
     * it.
     */
    override fun queryDocument(id: String, projection: Array<out String>?) = rows(projection, listOf(File(id)))
    // Last name first, so the app has to order the parts itself.
    override fun queryChildDocuments(id: String, projection: Array<out String>?, sortOrder: String?) =
        rows(projection, File(id).listFiles()!!.sortedDescending())
    /**
     * The trailing slash keeps out a sibling with a longer name: with parent /t/take, the id
     * /t/takeout/a does not start with /t/take/, so it is not a child.
     */
    override fun isChildDocument(parent: String, id: String) = id.startsWith("$parent/")
    /**
     * The mode and cancellation signal are ignored, and every document opens read-only.
     */
    override fun openDocument(id: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(id), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * With no projection, rows carry just the id and display name; with a projection, MatrixCursor
     * drops values for columns it lacks, and any other requested column stays null.
     */
    private fun rows(projection: Array<out String>?, files: List<File>) =
        MatrixCursor(projection ?: arrayOf(COLUMN_DOCUMENT_ID, COLUMN_DISPLAY_NAME)).apply {
            for (f in files) newRow().add(COLUMN_DOCUMENT_ID, f.path).add(COLUMN_DISPLAY_NAME, f.name)
        }
}

/** Robolectric's resolver hands ContentResolver.query to the pre-O query, which DocumentsProvider
 *  refuses; a device goes through the Bundle one. */
@Implements(DocumentsProvider::class)
class ShadowDocumentsProvider {
    @RealObject private lateinit var real: DocumentsProvider
    /**
     * Selection, its arguments and the sort order are dropped, and no cancellation signal is
     * passed; FolderProvider ignores sorting anyway.
     */
    @Implementation
    fun query(uri: Uri, projection: Array<String>?, sel: String?, args: Array<String>?, order: String?): Cursor? =
        real.query(uri, projection, null as Bundle?, null)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDocumentsProvider::class])
class TakeoutJobTest {
    /**
     * JUnit builds a fresh instance for each test method, so each test writes into its own
     * temporary directory.
     */
    private val docs = Files.createTempDirectory("docs").toFile()

    /**
     * Builds a zip in memory: putNextEntry closes the previous entry, and closing the stream
     * through use writes the central directory, so the bytes form a complete archive unless they
     * are cut afterwards. Names ending in / become directory entries.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>) = ByteArrayOutputStream().also { b ->
        ZipOutputStream(b).use { z -> for ((n, bytes) in entries) { z.putNextEntry(ZipEntry(n)); z.write(bytes) } }
    }.toByteArray()

    private fun folder(name: String, vararg files: Pair<String, ByteArray>) =
        File(docs, name).apply { mkdirs(); for ((n, b) in files) File(this, n).writeBytes(b) }

    /**
     * Acts as the user: the click must start ACTION_OPEN_DOCUMENT_TREE, and the result handed back
     * is a tree URI on test.documents whose document id is the folder's path, which FolderProvider
     * turns back into a File.
     */
    private fun pickFolder(a: MainActivity, folder: File) {
        a.requireViewById<View>(R.id.takeoutBtn).performClick()
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.action)
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().setData(DocumentsContract.buildTreeDocumentUri("test.documents", folder.path)))
    }

    @Test
    fun takeoutPartsAreWalkedAndTheRecipeIsImported() {
        TestSupport.installModel()
        // DocumentsProvider.attachInfo throws unless the provider is exported, grants URI
        // permissions and requires MANAGE_DOCUMENTS for both read and write, so all four settings
        // are needed.
        Robolectric.buildContentProvider(FolderProvider::class.java).create(ProviderInfo().apply {
            authority = "test.documents"; exported = true; grantUriPermissions = true
            readPermission = MANAGE_DOCUMENTS; writePermission = MANAGE_DOCUMENTS
        })
        // A folder with no .zip part, so the status must give a reason for each file: one is not
        // an archive, and one is a format the app cannot read.
        val other = folder("other", "notes.txt" to "hi".toByteArray(), "photos.tar.gz" to ByteArray(9))
        val album = "Takeout/Google Photos/Recipes/"
        // The expected totals follow from these parts: IMG_1, IMG_2 and IMG_4 are the three images
        // counted, and IMG_2's bytes do not decode. Only the recipe photo becomes a candidate, and
        // the sidecar and directory entries are not counted. Part 002 is reported as truncated and
        // part 004 as unsupported.
        val takeout = folder("takeout",
            "takeout-001.zip" to zip(album to ByteArray(0),
                "${album}IMG_1.PNG" to TestSupport.drawPhoto(TestSupport.recipe).readBytes(),
                "${album}IMG_1.PNG.json" to "{}".toByteArray(), "${album}IMG_2.jpg" to "not an image".toByteArray()),
            // A partial download: cut off inside a photo.
            "takeout-002.zip" to zip("${album}IMG_3.jpg" to Random(2).nextBytes(4000)).copyOf(2000),
            "takeout-003.zip" to zip("${album}IMG_4.png" to TestSupport.drawPhoto(listOf("Shopping list", "Milk"))
                .readBytes()),
            "takeout-004.tgz" to ByteArray(9))
        val a = TestSupport.launch()

        pickFolder(a, other)
        // The import finishes asynchronously, so the test pumps the looper until this first status
        // appears.
        TestSupport.waitUntil { a.text(R.id.status).startsWith("No .zip parts in that folder. Found: ") }
        var status = a.text(R.id.status)
        assertTrue(status, "notes.txt is not an archive" in status && "photos.tar.gz can't be read here" in status)

        pickFolder(a, takeout)
        TestSupport.waitUntil { a.text(R.id.status).contains("Scan finished") }
        status = a.text(R.id.status)
        // Each sentence is checked on its own with contains, so only its presence is asserted, not
        // its order in the status.
        for (part in listOf(
            "Takeout: 3 images, 0 too large, 0 already scanned, 1 recipe candidates, 1 could not be decoded. ",
            "takeout-004.tgz can't be read here (choose .zip when you export from Takeout). ",
            "takeout-002.zip: archive ends unexpectedly (truncated or partial download). ",
            "Scan finished: checked 1 photos. Added 1 recipe(s) to My recipes."))
            assertTrue(status, part in status)
        val saved = a.requireViewById<LinearLayout>(R.id.savedList)
        // Exactly one recipe is saved; its row shows the name read from the photo's first line,
        // then the import note.
        assertEquals(1, saved.childCount)
        assertEquals("Apple Cinnamon Muffins\nImported from Google Takeout. (reader 0.8.2)",
            (saved.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun walkAndPartRules() {
        // Records the names the walk reports, in order; openFor hands back a throwaway buffer, so
        // accepted bytes are written and then discarded.
        class Seen : TakeoutImport.Handler {
            val done = mutableListOf<String>()
            val oversized = mutableListOf<String>()
            override fun openFor(name: String, declaredSize: Long) = ByteArrayOutputStream()
            override fun done(name: String, sha256: String, bytesWritten: Long) { done += name }
            override fun oversized(name: String) { oversized += name }
        }
        // The __MACOSX entry has an image extension but is expected to be skipped; big.jpg is 500
        // random bytes, over the 100-byte limit set below, while the two 50-byte images fit.
        val archive = zip("a/" to ByteArray(0), "a/meta.json" to ByteArray(10), "__MACOSX/a/._b.jpg" to ByteArray(10),
            "a/big.jpg" to Random(1).nextBytes(500), "a/small.png" to ByteArray(50), "a/last.webp" to ByteArray(50))

        var seen = Seen()
        val stats = TakeoutImport.walk(archive.inputStream(), TakeoutImport.Limits(maxImageBytes = 100), handler = seen)
        assertEquals(listOf("a/small.png", "a/last.webp"), seen.done)
        assertEquals(listOf("a/big.jpg"), seen.oversized)
        // 6 entries seen, 2 images accepted, 3 non-images (folder, sidecar, __MACOSX) skipped, 1 oversized.
        assertEquals(TakeoutImport.Stats(6, 2, 3, 1), stats)

        seen = Seen()
        // With default limits big.jpg is accepted; once it is done, isCancelled turns true and the
        // walk stops before small.png, so cancellation is checked between entries.
        val stopped = TakeoutImport.walk(archive.inputStream(), isCancelled = { seen.done.size > 0 }, handler = seen)
        assertEquals(listOf("a/big.jpg"), seen.done)
        assertTrue(stopped.cancelled)

        // Input that starts with PK but is not a valid zip must raise ArchiveCorruptException with
        // this exact message.
        val e = assertThrows(TakeoutImport.ArchiveCorruptException::class.java) {
            TakeoutImport.walk("PK but no zip".byteInputStream(), handler = Seen())
        }
        assertEquals("not a zip file (bad header)", e.message)

        // Classification goes by the last extension and ignores case: Takeout-001.ZIP is a zip,
        // the tar and gzip forms are unsupported, and t.zip.json is not an archive.
        assertEquals(listOf(ZIP, UNSUPPORTED_FORMAT, UNSUPPORTED_FORMAT, UNSUPPORTED_FORMAT, NOT_ARCHIVE),
            listOf("Takeout-001.ZIP", "t.tgz", "t.Tar.GZ", "t.tar", "t.zip.json").map(TakeoutImport::classifyArchive))
        val parts = listOf("takeout-010.zip", "takeout-002.zip", "takeout-001.zip")
        // The comparator orders pairs by their name, so the input 010, 002, 001 comes out as 001,
        // 002, 010. This undoes FolderProvider's descending listing.
        assertEquals(parts.reversed(), parts.map { it to Unit }.sortedWith(ZipPartsComparator()).map { it.first })
    }
}
