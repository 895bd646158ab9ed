/*
 * On finger lift, copies the row's PlanBeanNew with isTakeOn inverted from planCheckBox, vibrates,
 * and reports the copy through the adapter's actionListener. The main device decides the callback.
 * A modelCode equal to PLAN_EDIT_HUB's calls onPlanEdited. Every other case, including a null
 * device, calls onPlanClicked.
 */
package app.ui.adapter

import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import app.text.VibratorUtils
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.PlanBeanNew
import com.lorrotor.homgar.constant.ProductModel

class PlanTakeOnTouchListener(
    private val holder: RecyclerView.ViewHolder,
    private val item: Any,
    private val adapter: PlanListAdapter,
    private val device: MainDevice?,
) : View.OnTouchListener {
    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val newOpen = !(holder as PlanListAdapter.PlanHolder).planCheckBox.isChecked

            // Identity fields and the two temp values are set after copy(), so they carry over
            // even if copy() leaves them out.
            val newPlan = (item as PlanBeanNew).copy()
            newPlan.MID = item.MID
            newPlan.addr = item.addr
            newPlan.iotId = item.iotId
            newPlan.planIndex = item.planIndex
            newPlan.isTakeOn = newOpen
            newPlan.tempMaxProtectTime = item.tempMaxProtectTime
            newPlan.tempWaterVolume = item.tempWaterVolume

            VibratorUtils.vibrate2(adapter.context)

            if (device != null && device.modelCode == ProductModel.PLAN_EDIT_HUB.modelCode) {
                adapter.actionListener?.let {
                    holder as PlanListAdapter.PlanHolder
                    it.onPlanEdited(newPlan)
                }
            } else {
                adapter.actionListener?.let {
                    holder as PlanListAdapter.PlanHolder
                    it.onPlanClicked(newPlan)
                }
            }
        }
        // Every event is consumed, so the view's own handling never toggles anything.
        return true
    }
}
