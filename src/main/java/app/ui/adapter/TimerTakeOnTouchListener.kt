/*
 * On finger lift, copies the row's TimerBean with isTakeOn set opposite to timerCheckBox. It then
 * vibrates and passes the copy to actionListener.onTimerClicked, leaving the original bean and the
 * checkbox unchanged.
 */
package app.ui.adapter

import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import app.text.VibratorUtils
import com.lorrotor.homgar.bean.TimerBean

class TimerTakeOnTouchListener(
    private val holder: RecyclerView.ViewHolder,
    private val adapter: PlanListAdapter,
    private val item: Any,
) : View.OnTouchListener {
    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val newOpen = !(holder as PlanListAdapter.TimerHolder).timerCheckBox.isChecked

            // Fields assigned after copy() carry over even if copy() does not include them.
            val newTimer = (item as TimerBean).copy()
            newTimer.MID = item.MID
            newTimer.addr = item.addr
            newTimer.iotId = item.iotId
            newTimer.timerIndex = item.timerIndex
            newTimer.isTakeOn = newOpen

            VibratorUtils.vibrate2(adapter.context)

            adapter.actionListener?.let {
                holder as PlanListAdapter.TimerHolder
                it.onTimerClicked(newTimer)
            }
        }
        // Consumes every event, so the view's own click handling never runs.
        return true
    }
}
