package listener

import android.view.View
import com.lorrotor.homgar.ui.widget.WarningView

/**
 * A tap on the low temperature warning slides its text in; it slides out again on its own.
 */
class LowTempClickListener(private val warningView: WarningView) : (View) -> Unit {
    override fun invoke(view: View) {
        WarningView.slideIn(warningView, warningView.lowTempContent, warningView.lowTempText)
    }
}
