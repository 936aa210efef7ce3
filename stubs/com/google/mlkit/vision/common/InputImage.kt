// Stand-in for Google ML Kit's InputImage (not on Maven Central): a bitmap plus its clockwise rotation.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Matrix

class InputImage private constructor(private val bitmap: Bitmap, private val rotationDegrees: Int) {
    /** The bitmap as the recognizer reads it: turned clockwise by the rotation. */
    internal fun uprightBitmap(): Bitmap {
        if (rotationDegrees % 360 == 0) return bitmap
        val matrix = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    companion object {
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            require(rotationDegrees in setOf(0, 90, 180, 270)) { "rotationDegrees must be 0, 90, 180 or 270" }
            return InputImage(bitmap, rotationDegrees)
        }
    }
}
