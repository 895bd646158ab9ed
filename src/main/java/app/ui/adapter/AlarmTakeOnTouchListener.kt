/*
 * On finger lift, builds a copy of the row's AlarmBean with isTakeOn set opposite to the
 * checkbox's current state. It then vibrates and passes the copy to actionListener.onAlarmClicked.
 * The checkbox is never set here.
 */
package app.ui.adapter

import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import app.text.VibratorUtils
import com.lorrotor.homgar.bean.AlarmBean

class AlarmTakeOnTouchListener(
    private val holder: RecyclerView.ViewHolder,
    private val adapter: PlanListAdapter,
    private val item: Any,
) : View.OnTouchListener {
    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val newOpen = !(holder as PlanListAdapter.AlarmHolder).alarmCheckBox.isChecked

            // Values assigned after copy() carry over even if copy() does not include them.
            val newAlarm = (item as AlarmBean).copy()
            newAlarm.MID = item.MID
            newAlarm.addr = item.addr
            newAlarm.iotId = item.iotId
            newAlarm.alarmIndex = item.alarmIndex
            newAlarm.isTakeOn = newOpen

            VibratorUtils.vibrate2(adapter.context)

            adapter.actionListener?.let {
                holder as PlanListAdapter.AlarmHolder
                it.onAlarmClicked(newAlarm)
            }
        }
        // Every event is consumed, so the view's own touch and click handling never runs.
        return true
    }
}
