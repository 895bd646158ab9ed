package listener

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment

/**
 * Press feedback for the buttons and switches of the device screens: the control fades to half opacity while pressed and
 * comes back on release. The touch is not consumed, so the control's click still runs. [index]
 * is the control's number on its screen.
 */
class ButtonTouchListener(private val fragment: Fragment, private val index: Int) : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> view.alpha = 0.5f
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> view.alpha = 1.0f
        }
        return false
    }
}
