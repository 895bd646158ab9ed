package util

import android.os.CountDownTimer

/**
 * Waits up to [totalMillis], asking [check] every [intervalMillis]: when it answers true the wait
 * ends; when the time runs out first, [onTimeout] runs.
 */
class WaitTimer(
    totalMillis: Long,
    intervalMillis: Long,
    private val check: () -> Boolean,
    private val onTimeout: () -> Unit,
) : CountDownTimer(totalMillis, intervalMillis) {

    private var done = false

    override fun onTick(millisUntilFinished: Long) {
        if (!done && check()) {
            done = true
            cancel()
        }
    }

    override fun onFinish() {
        if (!done && !check()) onTimeout()
        done = true
    }
}
