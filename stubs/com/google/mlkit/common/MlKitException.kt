// Stand-in for Google ML Kit's MlKitException (not on Maven Central): an exception with a status code.
package com.google.mlkit.common

class MlKitException(message: String, val errorCode: Int) : Exception(message) {
    companion object {
        const val UNKNOWN = 2
        const val INTERNAL = 13
        const val UNAVAILABLE = 14
    }
}
