package helper

import android.os.Handler
import android.os.Looper

/**
 * Checks shouldEnd every step ms on the main thread until it answers true; when duration ms pass
 * first, onTimeout runs instead.
 */
class CheckTimer(
    private val duration: Long,
    private val step: Long,
    private val shouldEnd: () -> Boolean,
    private val onTimeout: () -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())

    fun start() {
        val deadline = System.currentTimeMillis() + duration
        handler.post(object : Runnable {
            override fun run() {
                when {
                    shouldEnd() -> return
                    System.currentTimeMillis() >= deadline -> onTimeout()
                    else -> handler.postDelayed(this, step)
                }
            }
        })
    }
}
