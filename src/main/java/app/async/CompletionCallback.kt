package app.async

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer

/**
 * Hands a completer to the work that completes it and returns a label for it. Implementers
 * override one of the two forms; each form falls back on the other.
 */
interface CompletionCallback {
    fun resolveTag(completer: Completer<Any>): String = attachCompleter(completer)

    fun attachCompleter(completer: Completer<*>): String {
        @Suppress("UNCHECKED_CAST")
        return resolveTag(completer as Completer<Any>)
    }
}
