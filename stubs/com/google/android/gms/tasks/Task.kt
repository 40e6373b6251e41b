// Stand-in for Play services' Task: it holds a result already computed, or the exception that
// stopped the work, and runs each listener as it is added.
package com.google.android.gms.tasks

class Task<T> private constructor(private val result: Result<T>) {

    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> {
        result.onSuccess(listener)
        return this
    }

    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> {
        result.exceptionOrNull()?.let { listener(it as? Exception ?: Exception(it)) }
        return this
    }

    companion object {
        fun <T> of(work: () -> T): Task<T> = Task(runCatching(work))
    }
}
