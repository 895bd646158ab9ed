/*
 * Shows a centered, non-focusable dialog that closes itself. show() starts CountdownThread, which
 * uses up one of secondsLeft's six ticks every 500 ms. At zero, the thread posts a message that
 * DismissHandler turns into dismiss() if the dialog is still showing. dismiss() and the dismiss
 * listener both interrupt the thread, and dismiss() also zeroes secondsLeft under LOCK so the loop
 * condition fails.
 */
package com.lorrotor.homgar.ui.widget.dialog.ToastDialog

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Message
import android.view.Gravity
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.ui.widget.dialog.BaseDialog

class ToastDialog constructor(context: Context) : BaseDialog(context) {
    private val hintView: TextView
    private val items: ArrayList<ToastItem> = ArrayList()
    private var secondsLeft: Int = 0
    private val countdown: CountdownThread = CountdownThread()
    private val handler = DismissHandler()
    val LOCK = Any()

    init {
        // Six ticks at 500 ms each come to about 3 seconds.
        this.secondsLeft = 6
        this.setContentView(R.layout.dialog_toast)
        this.window?.setGravity(Gravity.CENTER)
        this.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        val layoutParams = this.window?.attributes
        layoutParams?.width = LinearLayout.LayoutParams.MATCH_PARENT
        layoutParams?.height = LinearLayout.LayoutParams.WRAP_CONTENT
        // This assignment replaces all window flags with FLAG_NOT_FOCUSABLE, so the dialog does
        // not take key focus.
        layoutParams?.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        this.window?.attributes = layoutParams
        hintView = this.findViewById(R.id.tvHint)
        // Touching outside the dialog does not close it.
        this.setCanceledOnTouchOutside(false)
        this.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface) {
                this@ToastDialog.countdown.interrupt()
            }
        })
    }

    class DialogBuilder constructor(context: Context) {
        private val dialog: ToastDialog = ToastDialog(context)

    }

    override fun dismiss() {
        synchronized(LOCK, {
            countdown.interrupt()
            // If the thread is past its sleep when this runs, its next decrement gives -1 rather
            // than 0, so no second dismiss message is sent, and the loop condition then fails.
            secondsLeft = 0
        })
        super.dismiss()
    }

    override fun show() {
        // Replaces the listener set in init with one that does the same thing, interrupting the
        // countdown.
        this.setOnDismissListener { countdown.interrupt() }
        super.show()
        // Counting starts after the window is shown.
        countdown.start()
    }

    private inner class CountdownThread : Thread() {
        private var interrupted: Boolean = false

        override fun interrupt() {
            super.interrupt()
            this.interrupted = true
        }

        override fun run() {
            super.run()
            try {
                while (!interrupted && this@ToastDialog.secondsLeft > 0) {
                    sleep(500)
                    synchronized(LOCK, {
                        this@ToastDialog.secondsLeft--
                        if (this@ToastDialog.secondsLeft == 0) {
                            // The Handler was created on the thread that built the dialog, so the
                            // dismiss runs on that thread's looper rather than on this worker
                            // thread.
                            this@ToastDialog.handler.sendEmptyMessage(DEFAULT_VALUE)
                        }
                    })
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private inner class DismissHandler : Handler() {

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Checking isShowing skips the call when the dialog has already been dismissed.
            if (msg.what == DEFAULT_VALUE && isShowing) {
                this@ToastDialog.dismiss()
            }
        }
    }


    private inner class ToastItem {
        constructor() {
            throw NullPointerException()
        }
    }

    companion object {
        /**
         * Message code for the dismiss request; the thread sends it and the handler checks for it.
         */
        protected const val DEFAULT_VALUE: Int = 0
    }
}
