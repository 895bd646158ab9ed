package com.lorrotor.homgar.utils

import android.content.Context
import android.os.SystemClock

import com.lorrotor.homgar.ui.widget.dialog.BleConnectingDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog

class BleConnectingUtils(private val mContext: Context) {
    private var isCancelled = false
    private var connectingDialog: BleConnectingDialog? = null
    private var hintDialog: HintDialog? = null
    var isConnecting = false
    var countdownThread: CountdownThread? = null

    /**
     * Runs the block once, about 90 seconds after start, unless interrupt() is called before the
     * countdown ends.
     */
    class CountdownThread(private val block: () -> Unit) : Thread() {

        private var count = 90
        private var finish = false

        /**
         * SystemClock.sleep ignores interrupts, so this flag is what stops the thread. It is only
         * checked once per second, so a stop can take up to a second to take effect.
         */
        override fun interrupt() {
            super.interrupt()
            finish = true
        }

        // Counts down one second at a time and runs the block unless interrupted first
        override fun run() {
            while (count > 0) {
                if (finish) return
                SystemClock.sleep(1000)
                count--
            }
            if (!finish) block()
        }
    }
}
