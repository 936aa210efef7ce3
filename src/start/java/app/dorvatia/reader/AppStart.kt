/*
 * Starts MainActivity the way the host would, optionally placing a model file named by the model
 * property and sharing the file named by the share property, then drives the main looper until any
 * reading finishes and prints the visible screen as text. start builds the intent and waits for
 * the read to end, and show then walks the view tree depth-first, printing one line for each
 * visible box, button, text or photo.
 */
package app.dorvatia.reader

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start: launches MainActivity under Robolectric, as the host starts it, with the photo or
 *  text file named by -Dshare shared to it, lets the screen settle and prints what it shows.
 *  Run by `mvn -Pstart test -Dshare=FILE` (see README). */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The copy overwrites any earlier model.litertlm, so each run uses the file it was given.
        System.getProperty("model")?.let { File(it).copyTo(File(app.filesDir, "model.litertlm"), true) }
        val intent = Intent(app, MainActivity::class.java)
        System.getProperty("share")?.let { path ->
            val type = if (path.endsWith(".txt")) "text/plain" else "image/*"
            intent.setAction(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(path)))
        }
        // setup() takes the activity through create, start and resume before the waiting loop
        // begins.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val end = System.currentTimeMillis() + 120_000
        // Idling the looper runs posted UI work, and the sleep lets background work move forward.
        // The loop ends when the status no longer begins with "Reading" or after 120 s.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(100)
        } while (System.currentTimeMillis() < end && activity.status.text.startsWith("Reading"))
        println("=== ${app.getString(R.string.app_name)} ===")
        show(activity.window.decorView)
    }

    private fun show(v: View) {
        if (v.visibility != View.VISIBLE) return
        // EditText and Button are both TextViews, so they must be matched before TextView. A
        // hidden view skips its whole subtree, and views of any other kind print nothing.
        when (v) {
            is EditText -> println("[text box] ${v.text.ifEmpty { v.hint ?: "" }}")
            is android.widget.Button -> println("[${v.text}]" + if (v.isEnabled) "" else " (disabled)")
            is TextView -> if (v.text.isNotBlank()) println(v.text)
            is ImageView -> v.drawable?.let { println("[photo ${it.intrinsicWidth}x${it.intrinsicHeight}]") }
            is ViewGroup -> for (i in 0 until v.childCount) show(v.getChildAt(i))
        }
    }
}
