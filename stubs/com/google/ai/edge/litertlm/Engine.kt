// Stand-in for Google's LiteRT-LM on-device model runtime (not on Maven Central): no language
// model; replies are computed by plain rules (see Conversation.kt).
package com.google.ai.edge.litertlm

import java.io.File

/** Where the model would run. Both choices behave the same here: there is no accelerator. */
sealed class Backend {
    class CPU : Backend()
    class GPU : Backend()
}

data class EngineConfig(
    val modelPath: String,
    val backend: Backend,
    val visionBackend: Backend,
    val cacheDir: String,
)

/** Checks that the model file exists, then hands out conversations until closed. */
class Engine(val engineConfig: EngineConfig) : AutoCloseable {
    private var initialized = false
    private var closed = false

    fun initialize() {
        check(!closed) { "Engine is closed" }
        val model = File(engineConfig.modelPath)
        check(model.isFile && model.length() > 0) { "Model file not found or empty: ${engineConfig.modelPath}" }
        initialized = true
    }

    fun createConversation(conversationConfig: ConversationConfig): Conversation {
        check(!closed) { "Engine is closed" }
        check(initialized) { "Engine is not initialized" }
        return Conversation(conversationConfig)
    }

    override fun close() {
        closed = true
    }
}
