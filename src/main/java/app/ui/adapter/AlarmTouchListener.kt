/*
 * Handles touches on an alarm row. When the finger lifts, it copies the alarm with isTakeOn set
 * opposite to the checkbox's current state, vibrates, and passes the copy and the bound position
 * to the adapter's click listener.
 */
package app.ui.adapter

import android.view.MotionEvent
import android.view.View
import app.text.VibratorUtils
import com.lorrotor.homgar.bean.AlarmBean

internal class AlarmTouchListener(private val holder: AlarmAdapter.AlarmViewHolder, private val alarm: AlarmBean, private val owner: AlarmAdapter, private val position: Int): View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val alarmCheckToggle = !holder.alarmCheckBox.isChecked
            val alarmBean = alarm.copy()
            alarmBean.isTakeOn = alarmCheckToggle
            VibratorUtils.vibrate2(owner.context)
            owner.clickListener?.onItemAction(position, alarmBean)
        }
        // Returning true consumes every event, so the checkbox never toggles by itself and only
        // reflects the state after the adapter rebinds.
        return true
    }
}
