/*
 * On finger lift, copies the row's MultiZonePlanBean with takeOn inverted from planCheckBox, then
 * vibrates and sends the copy to actionListener.onMultiZoneClicked. The original bean and the
 * checkbox stay untouched here.
 */
package app.ui.adapter

import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import app.text.VibratorUtils
import com.lorrotor.homgar.bean.MultiZonePlanBean

class MultiZonePlanTakeOnTouchListener(
    private val holder: RecyclerView.ViewHolder,
    private val adapter: PlanListAdapter,
    private val item: Any,
) : View.OnTouchListener {
    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val newOpen = !(holder as PlanListAdapter.MultiZoneHolder).planCheckBox.isChecked

            // Fields assigned after copy() carry over even if copy() omits them.
            val newPlan = (item as MultiZonePlanBean).copy()
            newPlan.MID = item.MID
            newPlan.addr = item.addr
            newPlan.iotId = item.iotId
            newPlan.planIndex = item.planIndex
            newPlan.takeOn = newOpen

            VibratorUtils.vibrate2(adapter.context)

            adapter.actionListener?.let {
                holder as PlanListAdapter.MultiZoneHolder
                it.onMultiZoneClicked(newPlan)
            }
        }
        // Consumes every event; a cancelled gesture reaches no ACTION_UP and sends nothing.
        return true
    }
}
