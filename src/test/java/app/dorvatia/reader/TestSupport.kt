package app.dorvatia.reader

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared by the job tests: photos drawn at run time, the activity as a user starts it, and
 *  waiting for its coroutines. */
object TestSupport {
    val recipe = listOf(
        "Apple Cinnamon Muffins",
        "Ingredients",
        "2 cups flour",
        "1/2 cup brown sugar",
        "1 tsp cinnamon",
        "2 eggs",
        "Directions",
        "Preheat the oven to 375 and grease the muffin tin.",
        "Mix the flour, sugar, cinnamon and eggs, then bake for 20 minutes.",
    )

    /** A white PNG with [lines] printed in black. */
    fun drawPhoto(lines: List<String>, file: File = File.createTempFile("photo", ".png")): File {
        val img = BufferedImage(1000, 60 + 50 * lines.size, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, img.width, img.height)
        g.color = Color.BLACK
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.font = Font("DejaVu Sans", Font.PLAIN, 28)
        lines.forEachIndexed { i, l -> g.drawString(l, 30, 60 + 50 * i) }
        g.dispose()
        ImageIO.write(img, "png", file)
        return file
    }

    fun share(uri: Uri, type: String): Intent =
        Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .setAction(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)

    fun launch(intent: Intent? = null): MainActivity =
        (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)).setup().get()

    /** Launches the app with a photo of [lines] shared to it, and waits until its text is read. */
    fun launchSharingPhoto(lines: List<String> = recipe): MainActivity {
        val a = launch(share(Uri.fromFile(drawPhoto(lines)), "image/png"))
        waitUntil { a.text(R.id.input).isNotBlank() }
        return a
    }

    /** Writes a stand-in model file, so the app reads with its model. */
    fun installModel() = File(RuntimeEnvironment.getApplication().filesDir, "model.litertlm").writeText("stand-in model")

    /** Runs the main looper until [done], for at most [seconds]. */
    fun waitUntil(seconds: Int = 60, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(20)
        }
    }

    fun MainActivity.text(id: Int): String = requireViewById<TextView>(id).text.toString()
}
