package listener

import android.widget.LinearLayout
import android.widget.TextView
import com.lorrotor.homgar.ui.widget.WarningView

/**
 * Posted by WarningView.slideIn: slides the warning text out again, unless a later slideIn has
 * tagged the content with a newer sequence number in the meantime.
 */
class SlideOutTask(
    private val contentLayout: LinearLayout,
    private val sequence: Int,
    private val warningView: WarningView,
    private val textView: TextView,
) : Runnable {
    override fun run() {
        if (contentLayout.tag == sequence) {
            WarningView.slideOutView(contentLayout, textView)
        }
    }
}
