/*
 * Runs the photo picker flow against a PickerServer that serves the files in a temp folder,
 * reached through the photospicker.base property. connect clicks the button and accepts the
 * consent screen. The app then opens the picker link, downloads the photos, scans them with the
 * model and deletes the session, and access can later be revoked. Each test starts the server
 * first; afterwards the property is cleared, the server stopped and the folder deleted.
 */
package app.dorvatia.reader

import android.app.Activity
import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import app.dorvatia.reader.TestSupport.text
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.photospicker.PickerServer

@RunWith(RobolectricTestRunner::class)
class PhotosJobTest {
    private val dir: File = Files.createTempDirectory("picked").toFile()
    private val server = PickerServer(dir, 2)

    @Before fun start() { server.start() }

    @After fun stop() {
        System.clearProperty("photospicker.base")
        server.stop()
        dir.deleteRecursively()
    }

    /** Clicks "Google Photos" and agrees on the consent screen the app starts. */
    private fun connect(a: MainActivity) {
        a.requireViewById<TextView>(R.id.photosBtn).performClick()
        val consent = shadowOf(a).nextStartedActivityForResult
        assertEquals(MainActivity.REQ_CONSENT, consent.requestCode)
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
    }

    /**
     * Returns only the HTTP status code, and sends a bearer token when one is given.
     */
    private fun get(url: String, token: String? = null): Int =
        (URL(url).openConnection() as HttpURLConnection).run {
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
            responseCode.also { disconnect() }
        }

    @Test
    fun picksAreDownloadedScannedAndSessionDeletedThenAccessRevoked() {
        TestSupport.drawPhoto(TestSupport.recipe, File(dir, "muffins.png"))
        TestSupport.drawPhoto(listOf("Summer at the lake", "Anna and Tom, July"), File(dir, "lake.png"))
        // A video file sits among the picks, but only the two photos get downloaded.
        File(dir, "clip.mp4").writeBytes(ByteArray(2048) { it.toByte() })
        System.setProperty("photospicker.base", server.base)
        TestSupport.installModel()
        val a = TestSupport.launch()
        connect(a)

        var picker: Intent? = null
        // Polls until the started activity is a view intent, which carries the picker link.
        TestSupport.waitUntil { picker = shadowOf(a).nextStartedActivity; picker?.action == Intent.ACTION_VIEW }
        val pickerUri = picker!!.data.toString()
        assertTrue(pickerUri, pickerUri.contains("/pick/"))
        assertTrue(a.text(R.id.status).startsWith("Pick your recipe photos in Google Photos"))
        // The picker link itself must answer 200.
        assertEquals(200, get(pickerUri))

        TestSupport.waitUntil(120) { a.text(R.id.status).contains("Scan finished") }
        val status = a.text(R.id.status)
        assertTrue(status, status.startsWith("Google Photos: 2 photo(s) downloaded."))
        // Of the two photos, only the muffin recipe is added. The lake photo is checked and left
        // out.
        assertTrue(status, status.contains("checked 2 photos. Added 1 recipe(s)"))
        val saved = a.requireViewById<LinearLayout>(R.id.savedList)
        assertEquals(1, saved.childCount)
        val entry = (saved.getChildAt(0) as TextView).text.toString()
        assertTrue(entry, entry.contains("Imported from Google Photos."))
        assertTrue(entry, entry.contains("Muffins"))
        val downloaded = File(a.filesDir, "google_photos").list()!!.sorted()
        // Both downloads are stored with a png extension.
        assertEquals(listOf("png", "png"), downloaded.map { it.substringAfterLast('.') })

        val session = "${server.base}/sessions/${pickerUri.substringAfterLast('/')}"
        // The session must be deleted on the server after the scan, so it answers 404 whatever
        // token is sent.
        TestSupport.waitUntil(10) { get(session, "any") == 404 }

        a.requireViewById<TextView>(R.id.disconnectBtn).performClick()
        assertTrue(a.text(R.id.status).startsWith("Google Photos access was revoked for this app."))
        a.requireViewById<TextView>(R.id.photosBtn).performClick()
        // After revoking, the button asks for consent again instead of reusing the earlier access.
        assertEquals(MainActivity.REQ_CONSENT, shadowOf(a).nextStartedActivityForResult.requestCode)
    }

    @Test
    fun aPickerErrorReplyIsShownInTheStatus() {
        // A wrong base path makes the server answer 404, and its message is shown in the status.
        System.setProperty("photospicker.base", server.base + "/wrong")
        val a = TestSupport.launch()
        connect(a)
        TestSupport.waitUntil { a.text(R.id.status).startsWith("Photos request failed") }
        assertEquals("Photos request failed (HTTP 404): Not found.", a.text(R.id.status))
    }
}
