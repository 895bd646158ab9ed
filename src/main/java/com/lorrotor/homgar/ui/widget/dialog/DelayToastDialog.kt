/*
 * Shows a centered, non-focusable dialog that closes itself after a short countdown. show()
 * displays the window and starts CountdownThread, which lowers secondsLeft once every 500 ms while
 * holding LOCK. When secondsLeft reaches 0, the thread posts a message to DismissHandler, which
 * dismisses the dialog if it is still showing. dismiss() and the dismiss listener both interrupt
 * the thread, and dismiss() also sets secondsLeft to zero so the loop ends. DialogBuilder sets the
 * hint text's alignment after its first layout, based on how many lines the text wraps to.
 */
package com.lorrotor.homgar.ui.widget.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Message
import android.view.Gravity
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.ui.widget.dialog.BaseDialog

/**
 * The nullable context is asserted non-null, so passing null throws a NullPointerException before
 * any view is built.
 */
class DelayToastDialog constructor(context: Context?) : BaseDialog(context!!) {
    val hintView: TextView
    @JvmField var secondsLeft: Int
    @JvmField val countdown: CountdownThread = CountdownThread()
    private val handler = DismissHandler()
    /**
     * Guards secondsLeft, which both the countdown thread and dismiss() write.
     */
    @JvmField val LOCK = Any()

    init {
        // Six ticks of 500 ms each give roughly 3 seconds before the dialog closes itself.
        secondsLeft = 6
        this.setContentView(R.layout.dialog_toast_plan_delay)
        this.window?.setGravity(Gravity.CENTER)
        this.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        val layoutParams = this.window?.attributes
        layoutParams?.width = LinearLayout.LayoutParams.MATCH_PARENT
        layoutParams?.height = LinearLayout.LayoutParams.WRAP_CONTENT
        // Assigning flags replaces every existing window flag with FLAG_NOT_FOCUSABLE, so the
        // dialog does not take key focus.
        layoutParams?.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        this.window?.attributes = layoutParams
        hintView = this.findViewById(R.id.tvHint)
        this.setCanceledOnTouchOutside(false)
        this.setOnDismissListener(DialogInterface.OnDismissListener { this.countdown.interrupt() })
    }

    override fun dismiss() {
        synchronized(LOCK) {
            countdown.interrupt()
            secondsLeft = 0
        }
        super.dismiss()
    }

    override fun show() {
        super.show()
        // The countdown begins only once the window is up.
        countdown.start()
    }


    class DialogBuilder constructor(context: Context) {
        val dialog: DelayToastDialog = DelayToastDialog(context)
        fun build(): DelayToastDialog {
            // The listener removes itself on the first layout pass, so the alignment is chosen
            // once: wrapped text is left-aligned and a single line is centered.
            dialog.hintView.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    dialog.hintView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    if (dialog.hintView.lineCount > 1)
                        dialog.hintView.gravity = Gravity.LEFT
                    else
                        dialog.hintView.gravity = Gravity.CENTER
                }
            })
            return dialog
        }
    }

    @SuppressLint("HandlerLeak")
    private inner class DismissHandler : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Code 0 is the request the countdown sends; checking isShowing avoids dismissing a
            // dialog that is already gone.
            if (msg.what == DEFAULT_VALUE && isShowing) {
                this@DelayToastDialog.dismiss()
            }
        }
    }

    inner class CountdownThread : Thread() {
        private var interrupted: Boolean = false

        override fun interrupt() {
            super.interrupt()
            // Also sets its own flag, which the loop condition reads, besides the thread's
            // interrupt status.
            this.interrupted = true
        }

        override fun run() {
            super.run()
            try {
                while (!interrupted && this@DelayToastDialog.secondsLeft > 0) {
                    // An interrupt during sleep throws InterruptedException, which leaves the loop
                    // through the catch below.
                    sleep(500)
                    synchronized(LOCK) {
                        this@DelayToastDialog.secondsLeft--
                        if (this@DelayToastDialog.secondsLeft == 0) {
                            this@DelayToastDialog.handler.sendEmptyMessage(DEFAULT_VALUE)
                        }
                    }
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

        }
    }

    companion object {
        const val DEFAULT_VALUE: Int = 0
    }
}
