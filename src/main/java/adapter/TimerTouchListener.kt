/*
 * Turns a finger lift on a timer or plan checkbox into a request carrying a copy of the item, with
 * isTakeOn set to the inverse of the checkbox. kind 0 sends a TimerBean copy to a
 * PlanListAdapter's actionListener.onTimerClicked. Any other kind sends a PlanBeanNew copy, with
 * its adapter position, to a BlePortPlanAdapter's clickListener.onPlanClick. The checkbox itself
 * is never set here, and every event returns true.
 */
package adapter

import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.text.VibratorUtils
import app.ui.adapter.BlePortPlanAdapter
import app.ui.adapter.PlanListAdapter
import com.lorrotor.homgar.bean.PlanBeanNew
import com.lorrotor.homgar.bean.TimerBean

/**
 * kind 0 expects a PlanListAdapter owner and a TimerBean plan. Any other kind expects the arguments
 * described below.
 */
class TimerTouchListener(val holder: RecyclerView.ViewHolder, val owner: Any, val plan: Any, val kind: Int) : View.OnTouchListener {

    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        when (kind) {
            0 -> {
                val that = owner as PlanListAdapter
                if (event.action == MotionEvent.ACTION_UP) {
                    // Here the holder cast happens only on ACTION_UP, whereas the owner cast above
                    // runs on every event.
                    val holder = holder as PlanListAdapter.TimerHolder
                    val checked = holder.timerCheckBox.isChecked.not()

                    val timerBean = plan as TimerBean
                    // MID, addr, iotId and timerIndex are assigned explicitly after copy(). The
                    // original timer is left unmodified.
                    val newItem = timerBean.copy()
                    newItem.MID = timerBean.MID
                    newItem.addr = timerBean.addr
                    newItem.iotId = timerBean.iotId
                    newItem.timerIndex = timerBean.timerIndex
                    newItem.isTakeOn = checked


                    VibratorUtils.vibrate2(that.context)

                    that.actionListener?.let {
                        holder.getAbsoluteAdapterPosition()
                        it.onTimerClicked(newItem)
                    }
                }
            }

            else -> {
                // For this kind the plan comes in the owner slot and the adapter in the plan slot
                val holder = holder as BlePortPlanAdapter.PlanViewHolder
                // Both casts in this branch run on every event, not only on ACTION_UP, so wrong
                // argument types throw on the first touch.
                val item = owner as PlanBeanNew
                val that = plan as BlePortPlanAdapter
                if (event.action == MotionEvent.ACTION_UP) {
                    val checked = holder.enableCheckBox.isChecked.not()
                    // Only the temporary protection time and water volume are set explicitly here;
                    // MID, addr, iotId and planIndex are left to copy().
                    val newItem = item.copy()
                    newItem.isTakeOn = checked
                    newItem.tempMaxProtectTime = item.tempMaxProtectTime
                    newItem.tempWaterVolume = item.tempWaterVolume

                    VibratorUtils.vibrate2(that.context)
                    // With no clickListener, holder.getAdapterPosition() is not called either, because ?. skips
                    // evaluating the arguments.
                    that.clickListener?.onPlanClick(holder.getAdapterPosition(), newItem)
                }

            }
        }

        return true
    }
}
