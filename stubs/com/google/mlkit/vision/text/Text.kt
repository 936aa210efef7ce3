// Stand-in for Google ML Kit's recognized Text (not on Maven Central): blocks of lines, as read by tesseract.
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val textBlocks: List<TextBlock>) {
    val text: String get() = textBlocks.joinToString("\n") { it.text }

    class TextBlock(val lines: List<Line>) {
        val text: String get() = lines.joinToString("\n") { it.text }
    }

    /** One line; [confidence] is the mean of its words' confidences, in 0..1. */
    class Line(val text: String, val boundingBox: Rect?, val confidence: Float)
}
