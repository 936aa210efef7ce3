// Stand-in for Google ML Kit's Latin-script recognizer options (not on Maven Central); tesseract reads English.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
