/*
 * Tests the model tools on MainActivity: downloading the model from a local HTTP server, answering
 * questions from saved recipes, the CPU and GPU speed test with its Stop button, and the last-run
 * diagnostics built from the crumbs file and the system exit records. DiagState.summarize is also
 * tested directly for its edge cases. The model.url property steers the download and is cleared
 * afterwards, so later tests do not see it.
 */
package app.dorvatia.reader

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.view.View
import android.widget.EditText
import app.dorvatia.reader.TestSupport.text
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(RobolectricTestRunner::class)
class ModelToolsTest {
    /**
     * Points the download at url, shows the hidden button and clicks it. It then waits for the
     * button to be enabled again, which marks the download as over, and returns the status text.
     */
    private fun MainActivity.download(url: String): String {
        System.setProperty("model.url", url)
        dlBtn.visibility = View.VISIBLE
        dlBtn.performClick()
        TestSupport.waitUntil { dlBtn.isEnabled }
        return text(R.id.status)
    }

    @Test
    fun downloadPutsTheServedModelInPlaceAndReportsFailures() {
        // Seeded random bytes give the same 300000-byte body on every run, so the saved file can
        // be compared byte for byte.
        val bytes = Random(7).nextBytes(300_000)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/model") { ex ->
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        // Binding port 0 and then closing the socket yields a port with nothing listening, so the
        // connection itself fails instead of returning an HTTP error.
        val closedPort = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
        try {
            val a = TestSupport.launch()
            val base = "http://127.0.0.1:${server.address.port}"
            val part = File(a.modelFile().path + ".part")
            assertTrue(a.download("$base/missing").contains("HTTP 404"))
            // A failed download must leave neither the model nor its .part file behind.
            assertFalse(a.modelFile().exists() || part.exists())
            assertTrue(a.download("http://127.0.0.1:$closedPort/model").contains("The model download failed"))
            assertFalse(a.modelFile().exists() || part.exists())
            assertTrue(a.download("$base/model").startsWith("The model is ready"))
            assertArrayEquals(bytes, a.modelFile().readBytes())
            // After a success, the .part file is gone and the model holds exactly the served
            // bytes.
            assertFalse(part.exists())
        } finally {
            System.clearProperty("model.url")
            server.stop(0)
        }
    }

    @Test
    fun assistantAnswersFromTheMatchingSavedRecipe() {
        val a = TestSupport.launch()
        a.writeRecipe(SavedRecipe().apply { id = "1"; name = "Pesto Pasta"; ingredients = listOf("1 cup basil", "200 g pasta") })
        a.writeRecipe(SavedRecipe().apply { id = "2"; name = "Lemon Cake"; ingredients = listOf("2 lemons", "1 cup sugar") })
        // Both recipes are written straight to storage, and renderSavedList makes the activity
        // list them.
        a.renderSavedList()
        fun ask(): String {
            a.requireViewById<EditText>(R.id.question).setText("basil")
            a.requireViewById<View>(R.id.askBtn).performClick()
            TestSupport.waitUntil { a.text(R.id.status) == "Answered from your saved recipes." }
            return a.text(R.id.result)
        }
        // Without the model, the reply starts with ERROR: even though the status still reads as
        // answered.
        assertTrue(ask().startsWith("ERROR:"))
        TestSupport.installModel()
        val answer = ask()
        // With the model, only the recipe that mentions basil is quoted.
        assertTrue(answer, answer.contains("Pesto Pasta: ingredients: 1 cup basil"))
        assertFalse(answer, answer.contains("Lemon"))
    }

    @Test
    fun speedTestReadsThePhotoOnBothBackendsAndHonoursStop() {
        TestSupport.installModel()
        val a = TestSupport.launchSharingPhoto()
        fun run(stop: Boolean): String {
            a.requireViewById<View>(R.id.speedBtn).performClick()
            // Stop is pressed right after the start, so the GPU run is skipped and never loads the
            // model.
            if (stop) a.requireViewById<View>(R.id.speedStopBtn).performClick()
            TestSupport.waitUntil { a.text(R.id.status) == "Speed test finished." }
            return a.text(R.id.result)
        }
        val out = run(false)
        assertTrue(out, out.contains("CPU: model load") && out.contains("GPU: model load"))
        // Splitting at the two read labels gives each backend's text, and both must contain the
        // recipe word.
        val (cpu, gpu) = out.substringAfter("CPU read:").split("GPU read:")
        assertTrue(out, cpu.contains("Cinnamon") && gpu.contains("Cinnamon"))
        val stopped = run(true)
        assertTrue(stopped, stopped.contains("GPU: skipped (stopped by you)"))
        assertFalse(stopped, stopped.contains("GPU: model load"))
    }

    @Test
    fun lastRunDiagnosticsAreShownAtStart() {
        val now = System.currentTimeMillis()
        val crumbs = File(RuntimeEnvironment.getApplication().filesDir, "read_crumbs.txt")
        // Each crumb line is a millisecond time followed by a stage. The last one, infer_start at
        // now minus 50 s, is the stage the status reports.
        crumbs.writeText("${now - 60_000} read_start\n${now - 50_000} infer_start prompt_chars=9\n")
        val am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)
        // The exit record is dated 10 s after the last crumb, and the status names its reason.
        shadowOf(am).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setReason(ApplicationExitInfo.REASON_LOW_MEMORY)
                .setDescription("killed for memory").setTimestamp(now - 40_000).build()
        )
        val s = TestSupport.launch().text(R.id.status)
        assertTrue(s, s.startsWith("Last Read run: last stage reached = infer_start"))
        assertTrue(s, s.contains("System exit reason: killed for memory"))
        // Once a later "done" crumb is added, the status reports done with its time and no
        // explanation in parentheses.
        crumbs.appendText("${now - 45_000} done\n")
        val done = TestSupport.launch().text(R.id.status)
        assertTrue(done, done.startsWith("Last Read run: last stage reached = done at "))
        assertFalse(done, done.contains("("))
    }

    @Test
    fun summarizeRules() {
        val crash = DiagState.Exit("crash", true, 1_000)
        // With no crumbs, a record with true as its second value is reported as the previous exit,
        // while one with false gives null.
        assertTrue(DiagState.summarize(emptyList(), crash)!!.startsWith("Previous app exit: crash"))
        assertNull(DiagState.summarize(emptyList(), DiagState.Exit("stop", false, 1_000)))
        // A single blank crumb and no record give null.
        assertNull(DiagState.summarize(listOf(""), null))
        // The record at 1000 ms is older than the crumb at 2000 ms, so it is not matched to that
        // run.
        val older = DiagState.summarize(listOf("2000 infer_start"), crash)!!
        assertTrue(older, older.contains("No matching system exit record") && older.contains("older than this run"))
        // A time that cannot be read prints as unknown time. A null record says the exit reason is
        // not available on this Android version.
        assertEquals(
            "Last Read run: last stage reached = x at unknown time (the app stopped before finishing; " +
                "exit reason not available on this Android version)",
            DiagState.summarize(listOf("bad x"), null),
        )
    }
}
