/*
 * Shows a short, centered, non-dimming hint dialog that closes itself after a countdown. show()
 * starts a background thread that decrements remainingSeconds once a second under a shared lock.
 * When the count reaches zero, the thread posts message 0 to a handler, and the handler calls
 * dismiss() on the thread that created the dialog. dismiss() stops the countdown by interrupting
 * the thread and zeroing the count before closing. The builder sets the hint's alignment once the
 * text has been laid out.
 */
package com.lorrotor.homgar.ui.widget.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Message
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.TextView
import com.lorrotor.homgar.R
import event.ToastDismissListener

class ToastDialog(context: Context) : BaseDialog(context) {
    /**
     * Seconds left before auto-dismiss; with 3, the thread sleeps three times (3→2→1→0) and then
     * requests dismissal. Both threads touch it only while holding lock.
     */
    private var remainingSeconds = 3
    private val lock = Any()
    /**
     * A Thread can be started only once, so show() must run at most once per dialog instance.
     */
    private val countdownThread = CountdownThread()
    private val dismissHandler=DismissHandler()
    val hintView: TextView

    init {
        setContentView(R.layout.dialog_toast)
        window?.setGravity(Gravity.CENTER)
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        val layoutParams = window?.attributes
        layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Assigns rather than adds this flag, so it replaces the window's other flag bits; not
        // being focusable lets key input go to the window behind.
        layoutParams?.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        window?.attributes = layoutParams
        hintView = findViewById(R.id.tvHint)
        setCanceledOnTouchOutside(false)
        setOnDismissListener(ToastDismissListener(this))
    }

    private inner class DismissHandler @SuppressLint("HandlerLeak") constructor() : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Dismisses only if still showing, so a manual dismiss that ran first is not repeated.
            if (msg.what == 0 && isShowing) {
                dismiss()
            }
        }
    }

    // Counts down once per second and asks the handler to dismiss the dialog when the time is up.
    private inner class CountdownThread : Thread() {
        /**
         * Extra stop flag, checked by the loop alongside the count.
         */
        var interrupted = false

        override fun interrupt() {
            super.interrupt()
            interrupted = true
        }

        override fun run() {
            super.run()
            try {
                // Each pass sleeps first, so the first decrement happens a full second after
                // show().
                while (!interrupted && remainingSeconds > 0) {
                    sleep(1000)
                    synchronized(lock) {
                        remainingSeconds--
                        if (remainingSeconds == 0) {
                            dismissHandler.sendEmptyMessage(0)
                        }
                    }
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Zeroing the count under the lock ends the loop even if the thread is between checks; if it
     * is sleeping, interrupt() raises InterruptedException, which the catch block logs before the
     * thread ends.
     */
    override fun dismiss() {
        synchronized(lock) {
            countdownThread.interrupt()
            remainingSeconds = 0
        }
        super.dismiss()
    }

    override fun show() {
        super.show()
        countdownThread.start()
    }

    /**
     * Wraps a new dialog; build() must be called before the hint's first layout for the alignment
     * listener to run.
     */
    class DialogBuilder constructor(context: Context) {
        val dialog = ToastDialog(context)

        fun build(): ToastDialog {
            // Multi-line hints are left-aligned, single-line hints are centered.
            dialog.hintView.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removes itself so alignment is decided once, after the first layout, when
                    // lineCount reflects the real text (it is 0 before layout).
                    dialog.hintView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    if (dialog.hintView.lineCount > 1) {
                        dialog.hintView.gravity = Gravity.LEFT
                    } else {
                        dialog.hintView.gravity = Gravity.CENTER
                    }
                }
            })
            return dialog
        }
    }
}
