// Stand-in for Google Play services' Tasks helper (see Task.kt).
package com.google.android.gms.tasks

import java.util.concurrent.ExecutionException

object Tasks {
    fun <T> forResult(value: T): Task<T> = Task(value, null)

    fun <T> forException(e: Exception): Task<T> = Task(null, e)

    /** Runs [work] now and hands back its result, or its exception as a failed task. */
    fun <T> call(work: () -> T): Task<T> = try { forResult(work()) } catch (e: Exception) { forException(e) }

    /** The task's result; a failed task throws ExecutionException, as the real await does. */
    @Throws(ExecutionException::class)
    fun <T> await(task: Task<T>): T =
        if (task.isSuccessful) task.result else throw ExecutionException(task.exception)
}
