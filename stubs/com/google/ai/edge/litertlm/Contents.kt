// Stand-in for Google's LiteRT-LM on-device model runtime (not on Maven Central): the message
// parts (text and image files) a conversation sends and receives.
package com.google.ai.edge.litertlm

sealed class Content {
    data class Text(val text: String) : Content()
    data class ImageFile(val absolutePath: String) : Content()
}

/** An ordered list of message parts. */
class Contents private constructor(val contents: List<Content>) {
    override fun toString(): String = "Contents($contents)"

    companion object {
        fun of(text: String): Contents = Contents(listOf(Content.Text(text)))
        fun of(vararg content: Content): Contents = Contents(content.toList())
    }
}

/** A reply from the model. */
class Message(val contents: Contents) {
    override fun toString(): String = "Message($contents)"
}
