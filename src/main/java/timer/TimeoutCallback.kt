package timer

/** Told when a wait ran out before its answer came. */
fun interface TimeoutCallback {
    fun onTimeout()
}
