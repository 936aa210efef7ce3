/*
 * Tests scanning the phone's gallery. Rows are inserted into the media store with chosen albums
 * and dates, and each scan is started through two dialogs, first the album and then the range. The
 * status, the saved list and the remembered scan state are then checked. One test stops a scan
 * midway and runs it again, to see that decided photos are skipped and failed ones retried. The
 * other runs without the model, where a scan only counts photos that look like recipes.
 */
package app.dorvatia.reader

import android.Manifest
import android.app.AlertDialog
import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore.Images.Media
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.dorvatia.reader.TestSupport.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ScanJobTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Reading the gallery needs this permission, so it is granted before each test.
     */
    @Before
    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)

    /** A gallery row in [album], added at [added] (seconds; also its taken date), holding [bytes]. */
    private fun galleryRow(bytes: ByteArray, added: Long, album: String = "Recipes"): Uri {
        val cr = app.contentResolver
        val uri = cr.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(Media.DISPLAY_NAME, "p$added.png")
            put(Media.MIME_TYPE, "image/png")
            put(Media.RELATIVE_PATH, "Pictures/$album/")
        })!!
        // Robolectric's provider names the bucket after the top folder and stamps DATE_ADDED now:
        // set both as a device would.
        cr.update(uri, ContentValues().apply {
            put(Media.BUCKET_DISPLAY_NAME, album)
            put(Media.DATE_ADDED, added)
            // DATE_ADDED is in seconds, while DATE_TAKEN is in milliseconds.
            put(Media.DATE_TAKEN, added * 1000)
        }, null, null)
        // The bytes are written after the metadata, so a body that is not an image makes a row
        // that cannot be decoded.
        cr.openOutputStream(uri)!!.use { it.write(bytes) }
        return uri
    }

    private fun photo(lines: List<String>) = TestSupport.drawPhoto(lines).readBytes()

    private fun nextDialog(old: AlertDialog?): AlertDialog {
        // Waits for a dialog that is not, by identity, the one shown before, so an older dialog is
        // never taken for the new one.
        TestSupport.waitUntil { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== old } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** Scan button, first album, then the [range]-th choice (0 newest 50, 1 all, 2 last 30 days). */
    private fun scan(a: MainActivity, range: Int): List<CharSequence> {
        val old = ShadowAlertDialog.getLatestAlertDialog()
        a.requireViewById<View>(R.id.scanBtn).performClick()
        val albums = nextDialog(old)
        // The album names are read before the click that dismisses the dialog.
        val items = shadowOf(albums).items.toList()
        shadowOf(albums).clickOnItem(0)
        shadowOf(nextDialog(albums)).clickOnItem(range)
        return items
    }

    private fun saved(a: MainActivity) = a.requireViewById<LinearLayout>(R.id.savedList)
        .let { l -> (0 until l.childCount).map { (l.getChildAt(it) as TextView).text.toString() } }

    @Test
    fun scanAddsRecipesOnlyStopKeepsDecisionsAndFailuresAreRetried() {
        TestSupport.installModel()
        // Added times of 3000, 2000, 1000 and 500 set the order, and with newest first the broken
        // row is scanned first.
        val broken = galleryRow("not an image".toByteArray(), 3000)
        val recipe = galleryRow(photo(TestSupport.recipe), 2000)
        galleryRow(photo(listOf("Shopping list", "Milk", "Bread", "Call the plumber on Monday")), 1000)
        galleryRow("x".toByteArray(), 500, album = "Screenshots")
        val a = TestSupport.launch()

        // Newest first: the broken row fails, the recipe is added, Stop comes during the shopping note.
        assertEquals(listOf("Recipes (3)", "Screenshots (1)"), scan(a, 1).map { it.toString() })
        // Choice 1 covers all three Recipes photos. Stop waits until two have been checked, so it
        // lands during the shopping note.
        TestSupport.waitUntil { a.text(R.id.status).contains("checked 2 of 3") }
        a.stopScanBtn.performClick()
        TestSupport.waitUntil { a.text(R.id.status).startsWith("Scan stopped") }
        assertTrue(a.text(R.id.status), a.text(R.id.status).startsWith("Scan stopped early: checked 2 of 3 photos. Added 1 recipe(s)"))
        assertEquals(View.GONE, a.stopScanBtn.visibility)
        // Only the recipe photo is remembered, with the reader version. The failed row is not
        // stored.
        assertEquals(mapOf(recipe.toString() to "0.8.2"), a.loadScanState())

        // The second scan sees all three photos: the recipe is skipped as already done, and the
        // broken row is tried and fails again.
        scan(a, 1)
        TestSupport.waitUntil { a.text(R.id.status).contains("Scan finished") }
        val status = a.text(R.id.status)
        assertTrue(status, status.contains("Scan finished: checked 3 photos. Added 0 recipe(s)"))
        assertTrue(status, status.contains("1 photo(s) were already in My recipes or already scanned."))
        // The broken row was tried again, and is still not remembered.
        assertTrue(status, status.contains("1 photo(s) could not be opened or read."))
        assertFalse(broken.toString() in a.loadScanState())
        // The single saved row names the recipe and the reader version that found it.
        assertEquals(listOf("Apple Cinnamon Muffins\nFound by a scan of your gallery. (reader 0.8.2)"), saved(a))
    }

    @Test
    fun withoutTheModelAScanOnlyCountsCandidatesAndAnEmptyRangeSaysSo() {
        galleryRow(photo(TestSupport.recipe), 1000)
        val a = TestSupport.launch()

        // The row was added 1000 s after the epoch, far outside the last 30 days, so that range
        // finds nothing.
        scan(a, 2)
        TestSupport.waitUntil { a.text(R.id.status) == "No photos found for that choice." }
        // The download button stays hidden until a scan finds a photo that looks like a recipe.
        assertEquals(View.GONE, a.dlBtn.visibility)

        scan(a, 1)
        TestSupport.waitUntil { a.text(R.id.status).startsWith("Scan finished") }
        assertTrue(a.text(R.id.status), a.text(R.id.status).contains("Found 1 photo(s) that look like recipes"))
        assertEquals(View.VISIBLE, a.dlBtn.visibility)
        // Without the model nothing is saved or remembered, so a later scan will check the photo
        // again.
        assertTrue(saved(a).isEmpty())
        assertTrue(a.loadScanState().isEmpty())
    }
}
