package app.camera

/**
 * Told of a future's result or of its failure.
 */
interface FutureListener {
    fun onResult(value: Any?)

    fun onError(error: Throwable)
}
