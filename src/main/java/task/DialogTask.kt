package task

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import app.text.Logger
import com.lorrotor.homgar.ui.widget.dialog.WaterVolumeDialog

/**
 * Run on a worker thread right after a value dialog is shown: once the dialog has been laid out
 * (KEYBOARD_DELAY_MS), its input takes the focus and the soft keyboard opens for it, on the main
 * thread. step names the screen's dialog, for the log.
 */
class DialogTask(
    private val fragment: Fragment,
    private val step: Int,
    private val dialog: WaterVolumeDialog
) : Runnable {
    override fun run() {
        try {
            Thread.sleep(KEYBOARD_DELAY_MS)
        } catch (e: InterruptedException) {
            return
        }
        val activity = fragment.activity ?: return
        activity.runOnUiThread {
            if (!dialog.isShowing) return@runOnUiThread
            val input = dialog.editText
            input.requestFocus()
            input.setSelection(input.text.length)
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            val shown = imm?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT) ?: false
            if (!shown) Logger.logError(TAG, "dialog $step: keyboard not shown")
        }
    }

    companion object {
        private const val TAG = "DialogTask"
        const val KEYBOARD_DELAY_MS = 200L
    }
}
