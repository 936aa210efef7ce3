// Stand-in for Google Play services' Task API (com.google.android.gms.tasks), which is not
// served on Maven Central. A small working replacement: a task is completed when it is handed
// out, and a listener added to it runs at once on the caller's thread.
package com.google.android.gms.tasks

fun interface OnSuccessListener<in T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class Task<T> internal constructor(private val value: T?, val exception: Exception?) {
    val isSuccessful: Boolean get() = exception == null

    @Suppress("UNCHECKED_CAST")
    val result: T get() = if (exception == null) value as T else throw RuntimeExecutionException(exception)

    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        if (exception == null) listener.onSuccess(result)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        exception?.let { listener.onFailure(it) }
        return this
    }
}

class RuntimeExecutionException(cause: Throwable) : RuntimeException(cause)
