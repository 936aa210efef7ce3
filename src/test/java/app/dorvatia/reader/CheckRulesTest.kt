/*
 * Pure-function tests of the checks behind reading: grounding of reading lines in the photo's
 * text, misread amounts, the quick-scan cross-check, completeness notes, number diffs, OCR line
 * ordering and rotation choice, the recipe hint score, and parsing of picker replies. Each test
 * gives fixed inputs and exact expected outputs, so any change to a threshold, a normalization or
 * a message wording shows up here.
 */
package app.dorvatia.reader

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that reading, checking and the picker client rest on. */
class CheckRulesTest {
    @Test
    fun groundingComparesContentAndAmounts() {
        // Unit spelling may differ ("tbsp" against "tablespoons"), and a near spelling ("tomatoe")
        // still counts as found.
        assertTrue(GroundingCheck.checkLine("2 tbsp butter", "Melt 2 tablespoons butter").grounded)
        assertTrue(GroundingCheck.checkLine("tomatoe paste", "1 can tomato paste").grounded)
        // Missing words come back in singular form: "walnuts" is reported as "walnut".
        assertEquals(listOf("walnut"), GroundingCheck.checkLine("1 cup walnuts", "1 cup pecans").missingWords)
        // Amounts are compared with the unit normalized, so 3 cups against 2 cups leaves "3 cup"
        // unmatched.
        assertEquals(listOf("3 cup"), GroundingCheck.checkLine("3 cups flour", "2 cups flour").unmatchedQuantities)
        assertEquals(1.0, GroundingCheck.stepSupport("Bake until golden", "Bake it until golden brown"), 0.0)
        // Extra words in the text keep support at 1.0, while here one differing verb lowers it to
        // 0.5.
        assertEquals(0.5, GroundingCheck.stepSupport("Whisk the cream", "Whip the cream"), 0.0)
        assertTrue(GroundingCheck.yieldSupported("12 muffins", "Makes 12 muffins"))
        assertFalse(GroundingCheck.yieldSupported("2 servings", "Makes 12 muffins"))
        // A yield with no number is not supported, even when the text holds it word for word.
        assertFalse(GroundingCheck.yieldSupported("a dozen", "Makes a dozen"))
    }

    @Test
    fun misreadQuantitiesAreSpotted() {
        // A letter or sign in the amount position (Y, %, I/8) flags the line. In "Yogurt cup" the
        // Y begins a word, so that line is not flagged.
        assertTrue(QuantityCheck.isQuestionable("Y cup butter"))
        assertTrue(QuantityCheck.isQuestionable("% oz. cream"))
        assertTrue(QuantityCheck.isQuestionable("I/8 tsp salt"))
        assertFalse(QuantityCheck.isQuestionable("1/2 cup sugar"))
        assertFalse(QuantityCheck.isQuestionable("Yogurt cup"))
        // Blank lines are skipped, and only the flagged lines are returned.
        assertEquals(listOf("Y cup butter"), QuantityCheck.flaggedRawLines("Y cup butter\n\n2 eggs"))
        assertEquals(setOf(1), QuantityCheck.flaggedIndexes(listOf("2 eggs", "V tsp salt")))
    }

    @Test
    fun crossCheckReadsQuantitiesTitlesAndDisagreements() {
        // Mixed numbers, the ½ glyph with or without a space, and a unit glued to its number all
        // come out as a text fraction and a full unit name.
        assertEquals(ReaderCrossCheck.Qty.Value("2 1/2", "cup"), ReaderCrossCheck.lineQuantity("2 1/2 cups bread flour"))
        assertEquals(ReaderCrossCheck.Qty.Value("1/2", "cup"), ReaderCrossCheck.lineQuantity("½ cup milk"))
        assertEquals(ReaderCrossCheck.Qty.Value("2 1/2", "cup"), ReaderCrossCheck.lineQuantity("2 ½ cups bread flour"))
        assertEquals(ReaderCrossCheck.Qty.Value("2", "teaspoon"), ReaderCrossCheck.lineQuantity("2tsp vanilla"))
        // Unreadable means an amount is there but not legible. Null means the line has no amount
        // at all.
        assertEquals(ReaderCrossCheck.Qty.Unreadable, ReaderCrossCheck.lineQuantity("Y tsp vanilla"))
        assertNull(ReaderCrossCheck.lineQuantity("salt to taste"))
        val card = listOf("2 1/2 cups bread flour", "1 egg")
        assertEquals(setOf(0), ReaderCrossCheck.unconfirmedQuantityLines("2 Yz c bread flour", card))
        assertEquals(setOf(0), ReaderCrossCheck.unconfirmedQuantityLines("3 cups bread flour", card))
        assertEquals(emptySet<Int>(), ReaderCrossCheck.unconfirmedQuantityLines("3 cups bread flour\n2 1/2 c bread flour", card))
        // The printed first line is returned only when it disagrees with the name. A name
        // contained in it, such as "Apple Pie", gives null.
        assertEquals("Grandma's Apple Pie", ReaderCrossCheck.mismatchedPrintedTitle("Grandma's Apple Pie\n2 cups flour", "Cherry Tart"))
        assertNull(ReaderCrossCheck.mismatchedPrintedTitle("Grandma's Apple Pie", "Apple Pie"))
        assertEquals(emptyList<String>(), ReaderCrossCheck.titleCandidates("Cream Cheese Pie\nPie of the Day"))
    }

    @Test
    fun completenessFindsWhatTheReadingLost() {
        val ocr = "Lemon Cake\n2 cups flour\n1 cup sugar\n3 tbsp butter\n1 tsp zest\nGLAZE\n" +
            "Whisk the sugar and lemon juice until smooth, then drizzle over the cake."
        // Trace: the text holds four amounts, a GLAZE heading and a whisk sentence. The reading
        // has one amount, a "⚠ salt" line and a "Topping" step, which gives five notes in a fixed
        // order.
        val notes = CompletenessCheck.compare(ocr, "Lemon Cake", listOf("2 cups flour", "⚠ salt"), listOf("Topping"))
        assertEquals(5, notes.size)
        assertTrue(notes[0], notes[0].contains("amounts that are not in this reading"))
        assertTrue(notes[1], notes[1].endsWith("section that is not in this reading: glaze. Its ingredients and directions may be missing - check the original photo."))
        assertTrue(notes[2], notes[2].startsWith("Direction line(s) look like section headings"))
        assertTrue(notes[3], notes[3].contains("\"Whisk the sugar and lemon juice"))
        assertTrue(notes[4], notes[4].startsWith("1 ingredient line(s) have no amount (for example \"⚠ salt\")"))
        // A blank text gives no notes at all.
        assertEquals(emptyList<String>(), CompletenessCheck.compare(" ", "Lemon Cake", emptyList(), emptyList()))
        // Only the fraction with its unit is kept from "2 1/2 cups".
        assertEquals(setOf("1/2 cup"), CompletenessCheck.quantityTokens("2 1/2 cups"))
    }

    @Test
    fun numbersAreMatchedOneForOne() {
        // Trace: the first "2" pairs with the "2" on the right. That leaves one "2" and the "3" on
        // the left, and "4" on the right.
        assertEquals(listOf("2", "3") to listOf("4"), NumberDiff.diff("2 2 3", "2 4"))
        // A comma splits "1,000" into two numbers, while a decimal point or a slash keeps a single
        // one.
        assertEquals(listOf("1", "000", "1.5", "3/4"), NumberDiff.numbers("1,000 1.5 3/4"))
    }

    @Test
    fun ocrLinesArePutInReadingOrderAndTheRotationChosen() {
        fun line(t: String, l: Int, top: Int, r: Int, c: Float = 1f) = OcrLine(t, l, top, r, top + 20, c)
        // One line "2 cups!" read with confidence 0.9 scores 4.5.
        assertEquals(4.5, OcrOrder.score(listOf(line("2 cups!", 0, 0, 10, 0.9f))), 1e-6)
        // Tops of 50 and 52 fall into one row, ordered left to right and joined with a space,
        // under the title at top 0.
        assertEquals("Pancakes\n1 cup flour 2 eggs",
            OcrOrder.readingOrder(listOf(line("2 eggs", 300, 52, 400), line("1 cup flour", 0, 50, 200), line("Pancakes", 0, 0, 200))))
        // Rotation 2 leads rotation 0 by 3 and wins, but a lead of only 1 keeps rotation 0.
        assertEquals(2, OcrOrder.bestRotation(listOf(10.0, 11.0, 13.0)))
        assertEquals(0, OcrOrder.bestRotation(listOf(10.0, 11.0)))
        val columns = listOf(
            line("2 cups flour", 0, 0, 200), line("Preheat the oven", 600, 0, 900),
            line("1 cup sugar", 0, 40, 200), line("Mix everything", 600, 40, 900),
        )
        // Four readings are given, one per quarter turn. Two lines side by side in each row make
        // the reading multi-column, and the text goes row by row across both columns.
        val upright = OcrOrder.analyze(listOf(columns, emptyList(), listOf(line("x", 0, 0, 10)), emptyList()))
        assertTrue(upright.multiColumn)
        assertFalse(upright.orientationAmbiguous)
        assertEquals("2 cups flour\nPreheat the oven\n1 cup sugar\nMix everything", upright.text)
        // The two readings hold the same text and differ only in confidence. Index 1 is reported
        // as 90 degrees and flagged as ambiguous.
        val sideways = OcrOrder.analyze(listOf(listOf(line("Pancakes", 0, 0, 10, 0.5f)), listOf(line("Pancakes", 0, 0, 10))))
        assertEquals(90, sideways.rotation)
        assertTrue(sideways.orientationAmbiguous)
    }

    @Test
    fun recipeHintScoresWordsAndFractions() {
        assertEquals(5, RecipeHint.score("1/2 cup sugar, 2cups flour"))
        assertEquals(3, RecipeHint.score("1/2 1/3 3/4 2/3"))
        // The label changes between scores 5 and 6, and a score of 0 with false reports that no
        // printed text was found.
        assertEquals("Might be a recipe", RecipeHint.label(5, true))
        assertEquals("Looks like a recipe (recipe words found)", RecipeHint.label(6, true))
        assertEquals("No printed text found (handwriting may not show up here)", RecipeHint.label(0, false))
        // Scores of 4 and above count as recipe candidates.
        assertTrue(RecipeHint.isRecipeCandidate(4))
        assertFalse(RecipeHint.isRecipeCandidate(3))
    }

    @Test
    fun pickerRepliesAreParsed() {
        assertEquals(2.5, PhotosPicker.parseDurationSeconds("2.5s", 5.0), 0.0)
        assertEquals(5.0, PhotosPicker.parseDurationSeconds("5", 5.0), 0.0)
        // A 0.1 s poll interval is raised to 0.5, a 60 s interval is lowered to 30, and a missing
        // timeout reads as 0.
        val s = PhotosPicker.parseSession("""{"id":"s1","pollingConfig":{"pollInterval":"0.1s"},"mediaItemsSet":true}""")
        assertEquals(0.5, s.pollIntervalSec, 0.0)
        assertEquals(0.0, s.timeoutSec, 0.0)
        assertTrue(s.mediaItemsSet)
        assertEquals(30.0, PhotosPicker.parseSession("""{"pollingConfig":{"pollInterval":"60s"}}""").pollIntervalSec, 0.0)
        // Of the four entries only the photo and the video become items. The entry with an empty
        // mediaFile and the bare number 7 are dropped, and an empty nextPageToken becomes null.
        val page = PhotosPicker.parsePickedPage(
            """{"mediaItems":[{"id":"a/b:c","type":"PHOTO","mediaFile":{"baseUrl":"http://x/a","mimeType":"image/heic-sequence"}},
            {"id":"v","type":"VIDEO","mediaFile":{"baseUrl":"http://x/v"}},{"id":"n","mediaFile":{}},7],"nextPageToken":""}""")
        assertEquals(listOf(false, true), page.items.map { it.isVideo })
        assertNull(page.nextPageToken)
        // Slashes and colons in the id become dashes, and the heic-sequence type gives a .heic
        // name. The download URL gets "=d" appended.
        assertEquals("a-b-c.heic", PhotosPicker.localFileName(page.items[0]))
        assertEquals("http://x/a=d", PhotosPicker.photoDownloadUrl(page.items[0].baseUrl))
    }
}
