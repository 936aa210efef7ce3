/*
 * Tests reading a recipe end to end. A shared photo is scanned into the text box, read by the
 * model, checked and saved, and without a model the read fails at loading. Shared text files are
 * read and saved newest first, and parseRead and groundRead are also checked directly. read() is
 * the common step: click Read, assert the button is disabled while the job runs, then wait until
 * it is enabled again.
 */
package app.dorvatia.reader

import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.dorvatia.reader.TestSupport.text
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReadJobsTest {
    private fun MainActivity.read() {
        readBtn.performClick()
        assertFalse(readBtn.isEnabled)
        TestSupport.waitUntil { readBtn.isEnabled }
    }

    /**
     * The first line of each saved row is the recipe's name.
     */
    private fun MainActivity.savedNames() = requireViewById<LinearLayout>(R.id.savedList).let { list ->
        (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.lines().first() }
    }

    @Test
    fun sharedPhotoIsReadStructuredCheckedAndSaved() {
        TestSupport.installModel()
        val a = TestSupport.launchSharingPhoto()
        assertTrue(a.text(R.id.input), a.text(R.id.input).contains("1/2 cup brown sugar"))
        assertEquals("Looks like a recipe (recipe words found)", a.text(R.id.status))
        assertEquals(View.VISIBLE, a.requireViewById<ImageView>(R.id.photo).visibility)
        // With a model installed and a photo shared, the read mode is vision.
        assertEquals("vision", a.readMode)

        // The reader changes an amount in the box: the quick scan of the photo disagrees.
        val box = a.requireViewById<EditText>(R.id.input)
        box.setText(box.text.toString().replace("1/2 cup brown sugar", "3/4 cup brown sugar"))
        a.read()
        val shown = a.text(R.id.result)
        assertTrue(shown, shown.startsWith("Apple Cinnamon Muffins"))
        // The changed line carries the ⚠ mark, while the unchanged flour line does not.
        assertTrue(shown, shown.contains("• ⚠ 3/4 cup brown sugar"))
        assertTrue(shown, shown.contains("• 2 cups flour"))
        assertTrue(shown, shown.contains("1 amount(s) differ from the quick text scan"))
        // The diagnostic line records the reader version and the read mode.
        assertTrue(a.lastReadDiag, a.lastReadDiag.startsWith("reader=0.8.2 mode=vision"))

        a.requireViewById<View>(R.id.saveBtn).performClick()
        assertEquals(listOf("Apple Cinnamon Muffins"), a.savedNames())
        val saved = a.loadRecipes().single()
        // The ⚠ line is counted in the saved recipe, and the photo is copied into the recipe
        // photos folder.
        assertEquals(1, saved.unverifiedCount)
        assertTrue(File(a.recipePhotosDir(), saved.photoFile).length() > 0)
    }

    @Test
    fun withoutModelPhotoIsReadOnDeviceAndReadFailsAtLoading() {
        val a = TestSupport.launchSharingPhoto()
        assertTrue(a.text(R.id.input).startsWith("Apple Cinnamon Muffins\nIngredients\n2 cups flour"))
        // Without the model, the on-device scan still fills the box and gives no warning.
        assertEquals("", a.ocrWarning)
        a.read()
        assertTrue(a.text(R.id.status), a.text(R.id.status).startsWith("Reading failed at stage 'loading the model'"))
        // After the failure, nothing can be saved.
        assertFalse(a.requireViewById<View>(R.id.saveBtn).isEnabled)
    }

    @Test
    fun sharedTextFilesAreReadSavedNewestFirstAndOpened() {
        TestSupport.installModel()
        var a: MainActivity? = null
        for (title in listOf("Lemon Bars", "Oat Cookies")) {
            val file = File.createTempFile("recipe", ".txt").apply {
                writeText("$title\n1 cup oats\n2 tbsp butter\nStir the oats into the melted butter.")
            }
            // Each title is shared to a new activity, and the one before it is finished first.
            a?.finish()
            a = TestSupport.launch(TestSupport.share(Uri.fromFile(file), "text/plain"))
            assertTrue(a.text(R.id.input).startsWith("$title\n1 cup oats"))
            a.read()
            assertTrue(a.text(R.id.result), a.text(R.id.result).contains("1. Stir the oats into the melted butter."))
            a.requireViewById<View>(R.id.saveBtn).performClick()
            // Keeps the two saves' clock times apart, so the newest-first order is decided.
            Thread.sleep(5)
        }
        assertEquals(listOf("Oat Cookies", "Lemon Bars"), a!!.savedNames())
        // Row 1 is the older Lemon Bars, and clicking it shows that recipe.
        a.requireViewById<LinearLayout>(R.id.savedList).getChildAt(1).performClick()
        assertTrue(a.text(R.id.result).startsWith("Lemon Bars"))
    }

    @Test
    fun readingsAreParsedAndGroundedInTheirText() {
        val a = TestSupport.launch()
        // Text with no JSON and JSON without lists both give null.
        assertNull(a.parseRead("Sorry, I can't read that."))
        assertNull(a.parseRead("{\"note\": \"no lists\"}"))
        // The JSON is found even after leading text.
        val read = a.parseRead("Here: {\"name\": \"Soup\", \"yield\": \"Serves 4\", " +
            "\"ingredients\": [\"2 cups stock\", \"1 cup walnuts\"], " +
            "\"steps\": [\"Simmer the stock.\", \"Fold in whipped cream and chill overnight.\"]}")!!
        // Trace: "walnuts" is not in the text, so that line gets ⚠ and "walnut" is missing. The
        // whipped cream step lacks support and is dropped. "Serves 4" is not in the text, so the
        // yield is emptied. The 1 from "1 cup" is the number that was not found.
        val g = a.groundRead(read, "Soup\n2 cups stock\nSimmer the stock.", null)
        assertEquals(listOf("2 cups stock", "⚠ 1 cup walnuts"), g.ingredients)
        assertEquals(listOf("Simmer the stock."), g.steps)
        assertEquals("", g.yieldText)
        assertEquals(listOf("walnut"), g.missing)
        assertEquals(listOf(
            "Not found in the photo's text: walnut, 1 cup (in \"1 cup walnuts\").",
            "1 step(s) were left out: the photo's text does not support them.",
            "Numbers not in the photo's text: 1.",
        ), g.checkNotes)
    }
}
