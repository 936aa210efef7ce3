/*
 * Wraps one on-device LiteRT-LM engine that answers either a text prompt or an image file plus a
 * text prompt. The engine is built and initialized once in the constructor. Each generate or
 * readImage call then opens a new conversation with its own system instruction and optional output
 * cap, sends one message, closes that conversation and returns only the reply's text. close
 * releases the engine.
 */
package app.dorvatia.reader

import android.content.Context
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.Message

/** Wraps the on-device LiteRT-LM engine. Reads images directly. */
class LocalLlm(ctx: Context, modelPath: String, val gpu: Boolean = false) {
    /**
     * The gpu flag picks the same backend for both text and vision.
     */
    private val engine: Engine = Engine(
        EngineConfig(
            modelPath = modelPath,
            backend = if (gpu) Backend.GPU() else Backend.CPU(),
            visionBackend = if (gpu) Backend.GPU() else Backend.CPU(),
            cacheDir = ctx.cacheDir.path,
        )
    )

    /**
     * Initialization runs here, before any conversation can be created.
     */
    init { engine.initialize() }

    fun generate(system: String, user: String, maxOutputToken: Int? = null): String {
        val cfg = ConversationConfig(
            systemInstruction = Contents.of(system),
            maxOutputToken = maxOutputToken,
        )
        // use closes the conversation even if sendMessage throws, so each call starts from a new
        // conversation.
        engine.createConversation(cfg).use { conv ->
            val resp = conv.sendMessage(Contents.of(Content.Text(user)))
            return textOf(resp)
        }
    }

    /** Vision: send an image file together with the prompt and return the text reply. */
    fun readImage(system: String, imagePath: String, user: String, maxOutputToken: Int? = null): String {
        val cfg = ConversationConfig(
            systemInstruction = Contents.of(system),
            maxOutputToken = maxOutputToken,
        )
        engine.createConversation(cfg).use { conv ->
            val resp = conv.sendMessage(
                Contents.of(Content.ImageFile(imagePath), Content.Text(user))
            )
            return textOf(resp)
        }
    }

    /**
     * Non-text parts are dropped, and text parts are joined with no separator and then trimmed. A
     * reply with no text parts gives an empty string.
     */
    private fun textOf(m: Message): String =
        m.contents.contents.filterIsInstance<Content.Text>()
            .joinToString("") { it.text }.trim()

    /**
     * Any exception thrown while closing the engine is discarded.
     */
    fun close() { runCatching { engine.close() } }
}
