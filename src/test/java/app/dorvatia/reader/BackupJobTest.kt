/*
 * Tests backup and restore through the document screens. Recipes are written straight to storage
 * with a drawn photo, and the backup button's request is answered with a temp file. Both storage
 * folders are then wiped, and a fresh activity restores from that file. A second test feeds files
 * that are not backups and checks the status messages and that no rows appear. answer is the
 * shared step: click, take the started request, assert its action and reply with the file's URI.
 */
package app.dorvatia.reader

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.dorvatia.reader.TestSupport.text
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackupJobTest {
    /**
     * The id also serves as createdAt and as the photo name, so "1000" gives createdAt 1000 and
     * the photo 1000.jpg in recipePhotosDir.
     */
    private fun save(a: MainActivity, id: String, name: String) {
        TestSupport.drawPhoto(listOf(name), File(a.recipePhotosDir(), "$id.jpg"))
        a.writeRecipe(SavedRecipe().also {
            it.id = id; it.name = name; it.createdAt = id.toLong(); it.photoFile = "$id.jpg"
            it.ingredients = listOf("2 cups flour"); it.steps = listOf("Bake for 20 minutes.")
        })
    }

    /** Clicks [button] and answers the document screen it opens with [file]. */
    private fun answer(a: MainActivity, button: Int, action: String, file: File) {
        a.requireViewById<View>(button).performClick()
        // Takes the request the click started, so a click that opened no document screen fails the
        // test here.
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(action, req.intent.action)
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun MainActivity.saved() = requireViewById<LinearLayout>(R.id.savedList)

    @Test
    fun backupThenRestoreBringsBackRecipesWithTheirPhotos() {
        val a = TestSupport.launch()
        save(a, "1000", "Apple Muffins")
        save(a, "2000", "Lentil Soup")
        val backup = File.createTempFile("backup", ".json")
        answer(a, R.id.backupBtn, Intent.ACTION_CREATE_DOCUMENT, backup)
        TestSupport.waitUntil { a.text(R.id.status).startsWith("Backed up") }
        assertEquals("Backed up 2 recipe(s) with their photos.", a.text(R.id.status))

        // Wiping both folders means the restored rows and photo can only come from the backup
        // file.
        File(a.filesDir, "recipes").deleteRecursively()
        a.recipePhotosDir().deleteRecursively()
        val b = TestSupport.launch()
        assertEquals(0, b.saved().childCount)
        answer(b, R.id.restoreBtn, Intent.ACTION_OPEN_DOCUMENT, backup)
        TestSupport.waitUntil { b.text(R.id.status).startsWith("Restored") }
        assertEquals("Restored 2 recipe(s).", b.text(R.id.status))
        val rows = (0 until b.saved().childCount).map { b.saved().getChildAt(it) as TextView }
        // Rows are sorted before comparing, so the test does not depend on the list's order.
        assertEquals(listOf("Apple Muffins", "Lentil Soup"), rows.map { it.text.lines()[0] }.sorted())

        rows[0].performClick()
        val photo = b.requireViewById<ImageView>(R.id.photo)
        assertEquals(View.VISIBLE, photo.visibility)
        // A bitmap 1000 pixels wide shows that the photo file itself came back, not just the
        // recipe text.
        assertEquals(1000, (photo.drawable as BitmapDrawable).bitmap.width)
        assertTrue(b.text(R.id.result).startsWith(rows[0].text.lines()[0]))
    }

    @Test
    fun restoreExplainsFilesThatAreNoBackup() {
        val a = TestSupport.launch()
        val cases = listOf(
            """{"version":2,"photos":{}}""" to "That file has no recipes in it.",
            "not a backup" to "That file could not be read as a backup.",
        )
        for ((content, message) in cases) {
            val file = File.createTempFile("restore", ".json").apply { writeText(content) }
            answer(a, R.id.restoreBtn, Intent.ACTION_OPEN_DOCUMENT, file)
            TestSupport.waitUntil { a.text(R.id.status) == message }
        }
        assertEquals(0, a.saved().childCount)
    }
}
