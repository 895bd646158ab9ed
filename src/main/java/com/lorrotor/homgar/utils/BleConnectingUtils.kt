package com.lorrotor.homgar.utils

import android.content.Context
import android.os.SystemClock

import com.lorrotor.homgar.ui.widget.dialog.BleConnectingDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import app.text.ConnectFailedAction
import app.text.DismissBleDialogsAction
import app.text.TextManager
import org.jetbrains.anko.runOnUiThread
import text.StringKey

class BleConnectingUtils(@JvmField val context: Context) {
    @JvmField var canceled = false
    @JvmField var connectingDialog: BleConnectingDialog? = null
    @JvmField var hintDialog: HintDialog? = null
    @JvmField var isConnecting = false
    /** Whether the user may manage the device (home owner or admin); set when a connect starts. */
    @JvmField var hasManageRight = false
    @JvmField var connectThread: ConnectThread? = null

    /** Whether the connecting or the connect-failed dialog is on screen. */
    fun isDialogShowing(): Boolean = connectingDialog?.isShowing == true || hintDialog?.isShowing == true

    /**
     * Shows the connecting dialog and starts the 90 s wait (as BleDeviceConnector does); when it
     * ends unanswered, the connect-failed dialog offers onRetry and its reset hint runs onReset,
     * and onCancel runs once that dialog is up.
     */
    fun showConnectDialog(onRetry: () -> Unit, onCancel: () -> Unit, onReset: () -> Unit) {
        if (connectingDialog == null) {
            connectingDialog = BleConnectingDialog(context).also {
                it.hintText.text = TextManager.getText(StringKey.BLUETOOTH_CONNECTING) + "..."
            }
        }
        connectThread?.interrupt()
        canceled = false
        val failed = ConnectFailedAction(this, { true }, onCancel, onReset, onRetry)
        connectThread = ConnectThread { failed.invoke() }.also { it.start() }
        if (connectingDialog?.isShowing == false) {
            connectingDialog?.show()
        }
    }

    /** Dismisses both dialogs on the UI thread. */
    fun dismissDialog() = context.runOnUiThread(DismissBleDialogsAction(this))

    /**
     * Runs the block once, about 90 seconds after start, unless interrupt() is called before the
     * countdown ends.
     */
    class ConnectThread(private val block: () -> Unit) : Thread() {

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
