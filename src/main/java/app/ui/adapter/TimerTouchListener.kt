/*
 * When the finger lifts on a timer row, copies the timer with isTakeOn set opposite to the
 * checkbox. MID, addr, iotId and timerIndex are reassigned after copy(). It then vibrates and
 * reports the copy with the position fixed when the listener was built. Returning true consumes
 * every touch, so the checkbox never toggles directly.
 */
package app.ui.adapter

import android.view.MotionEvent
import android.view.View
import app.text.VibratorUtils
import com.lorrotor.homgar.bean.TimerBean

internal class TimerTouchListener(private val holder: TimerAdapter.TimerViewHolder, private val timer: TimerBean, private val owner: TimerAdapter,
    private val position: Int
): View.OnTouchListener {
    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val timerCheckToggle = !holder.checkBox.isChecked
            val timerClone = timer.copy()
            timerClone.MID = timer.MID
            timerClone.addr = timer.addr
            timerClone.iotId = timer.iotId
            timerClone.timerIndex = timer.timerIndex
            timerClone.isTakeOn = timerCheckToggle
            VibratorUtils.vibrate2(owner.context)
            owner.clickListener?.onItemAction(position, timerClone)
        }
        return true
    }
}
