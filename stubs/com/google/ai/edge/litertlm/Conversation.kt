// Stand-in for Google's LiteRT-LM on-device model runtime (not on Maven Central): no language
// model; replies are computed by plain rules from the message sent.
package com.google.ai.edge.litertlm

import android.graphics.BitmapFactory
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import org.json.JSONArray
import org.json.JSONObject

/** Accepted and ignored: nothing here follows instructions or counts tokens. */
data class ConversationConfig(
    val systemInstruction: Contents,
    val maxOutputToken: Int? = null,
)

/**
 * Each reply is one Content.Text, chosen by the first rule that applies:
 * an image part -> the text read from it by the ML Kit stand-in;
 * "SAVED RECIPES:" ... "QUESTION:" -> the saved-recipe lines sharing a word with the question;
 * "RECIPE TEXT:" -> {"name", "ingredients", "steps"} JSON split from the recipe lines;
 * anything else -> "".
 */
class Conversation internal constructor(val conversationConfig: ConversationConfig) : AutoCloseable {
    private var closed = false

    fun sendMessage(contents: Contents): Message {
        check(!closed) { "Conversation is closed" }
        val image = contents.contents.filterIsInstance<Content.ImageFile>().firstOrNull()
        val reply = if (image != null) readImage(image.absolutePath)
        else answer(contents.contents.filterIsInstance<Content.Text>().joinToString("\n") { it.text })
        return Message(Contents.of(reply))
    }

    override fun close() {
        closed = true
    }

    private fun readImage(path: String): String {
        val bmp = BitmapFactory.decodeFile(path) ?: throw IllegalArgumentException("cannot decode image: $path")
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        try {
            return Tasks.await(recognizer.process(InputImage.fromBitmap(bmp, 0))).text
        } finally {
            recognizer.close()
        }
    }

    private fun answer(text: String): String {
        val lines = text.lines()
        val saved = lines.indexOfFirst { it.trim() == "SAVED RECIPES:" }
        val question = if (saved < 0) -1
        else lines.withIndex().indexOfFirst { (i, l) -> i > saved && l.trimStart().startsWith("QUESTION:") }
        if (question >= 0) return assistant(lines.subList(saved + 1, question), lines[question].substringAfter("QUESTION:"))
        val recipe = lines.indexOfFirst { it.trim() == "RECIPE TEXT:" }
        if (recipe >= 0) return structure(lines.drop(recipe + 1))
        return ""
    }

    private fun words(s: String): Set<String> =
        Regex("\\p{L}+").findAll(s.lowercase()).map { it.value }.toSet()

    private fun assistant(savedLines: List<String>, question: String): String {
        val asked = words(question).filter { it.length >= 3 }.toSet()
        val hits = savedLines.filter { it.isNotBlank() && words(it).any { w -> w in asked } }
        return if (hits.isEmpty()) "None of your saved recipes mention that." else hits.joinToString("\n")
    }

    private fun structure(recipeLines: List<String>): String {
        val lines = recipeLines.map { it.trim() }.filter { it.isNotEmpty() }
        val rest = lines.drop(1)
        val (ingredients, steps) = rest.partition { it[0].isDigit() || it[0] in "¼½¾⅓⅔⅛" }
        return JSONObject()
            .put("name", lines.firstOrNull() ?: "")
            .put("ingredients", JSONArray(ingredients))
            .put("steps", JSONArray(steps))
            .toString()
    }
}
