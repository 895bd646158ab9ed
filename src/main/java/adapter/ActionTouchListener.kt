/*
 * Turns a finger lift on a plan row's checkbox into a toggle request sent to the owning
 * PlanListAdapter's actionListener. On ACTION_UP it reads the holder's checkbox, inverts its
 * current state, vibrates, and passes that inverted value on. The checkbox is never set here. For
 * kind 1 it sends a copy of the multi-zone plan with takeOn set. Every other kind sends the
 * original PlanBeanNew together with the flag.
 */
package adapter

import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.text.VibratorUtils
import app.ui.adapter.PlanListAdapter
import com.lorrotor.homgar.bean.MultiZonePlanBean
import com.lorrotor.homgar.bean.PlanBeanNew

/**
 * kind picks the adapter and holder types: 0 is a PlanListAdapter section row, 1 a PlanListAdapter
 * multi-zone row, any other value a PlanListAdapter section row. A mismatched owner, holder or
 * plan throws ClassCastException.
 */
class ActionTouchListener(val holder: RecyclerView.ViewHolder, val owner: RecyclerView.Adapter<*>, val plan: Any, val kind: Int) : View.OnTouchListener {

    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        if (kind != 0) {
            if (kind != 1) {
                val that = owner as PlanListAdapter
                if (event.action == MotionEvent.ACTION_UP) {
                    val holder = holder as PlanListAdapter.SectionHolder
                    // checked is the state the box would have after this tap. The box itself is
                    // left as it is, so any visible change has to come from the listener's
                    // handling.
                    val checked = holder.delayCheckBox.isChecked.not()
                    VibratorUtils.vibrate2(that.context)
                    that.actionListener?.let {
                        // The position is read and then discarded; it does not affect what is
                        // sent.
                        holder.getAdapterPosition()
                        it.onPlanToggled(plan as PlanBeanNew, checked)
                    }
                }
            } else {
                val that = owner as PlanListAdapter
                if (event.action == MotionEvent.ACTION_UP) {
                    val holder = holder as PlanListAdapter.MultiZoneHolder
                    val checked = holder.planCheckBox.isChecked.not()
                    VibratorUtils.vibrate2(that.context)

                    val item = plan as MultiZonePlanBean
                    // MID, addr, iotId and planIndex are assigned explicitly after copy(), so the
                    // new item carries them whatever copy() covers. The original plan object is
                    // not modified.
                    val newItem = item.copy()
                    newItem.MID = item.MID
                    newItem.addr = item.addr
                    newItem.iotId = item.iotId
                    newItem.planIndex = item.planIndex
                    newItem.takeOn = checked

                    VibratorUtils.vibrate2(that.context)
                    // With no actionListener nothing is sent, but the device has still vibrated.
                    that.actionListener?.let {
                        holder.getAbsoluteAdapterPosition()
                        it.onMultiZoneClicked(newItem)
                    }
                }
            }
        } else {
            val that = owner as PlanListAdapter
            if (event.action == MotionEvent.ACTION_UP) {
                val holder = holder as PlanListAdapter.SectionHolder
                val checked = holder.delayCheckBox.isChecked.not()
                VibratorUtils.vibrate2(that.context)
                that.actionListener?.let {
                    holder.getAdapterPosition()
                    it.onPlanToggled(plan as PlanBeanNew, checked)
                }
            }
        }
        // true is returned for every action, including DOWN and MOVE, so the view's own touch
        // handling never runs and the checkbox cannot toggle itself.
        return true
    }
}
