/*
 * Holds one line of text with its box edges and a confidence score.
 */
package app.dorvatia.reader

data class OcrLine(
    val text: String,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val confidence: Float,
)
