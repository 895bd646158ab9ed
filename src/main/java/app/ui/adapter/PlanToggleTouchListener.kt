/*
 * On finger lift, reads the section row's delayCheckBox, vibrates, and passes the original
 * PlanBeanNew with the inverted state to actionListener.onPlanToggled.
 */
package app.ui.adapter

import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import app.text.VibratorUtils
import com.lorrotor.homgar.bean.PlanBeanNew

class PlanToggleTouchListener(
    private val holder: RecyclerView.ViewHolder,
    private val adapter: PlanListAdapter,
    private val item: Any
) : View.OnTouchListener {
    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val newOpen = !(holder as PlanListAdapter.SectionHolder).delayCheckBox.isChecked

            VibratorUtils.vibrate2(adapter.context)

            adapter.actionListener?.let {
                holder as PlanListAdapter.SectionHolder
                it.onPlanToggled(item as PlanBeanNew, newOpen)
            }
        }
        // Consumes all events, so the view's default touch handling never runs.
        return true
    }
}
