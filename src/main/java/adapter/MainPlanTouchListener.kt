/*
 * On finger lift, builds a copy of the plan with isTakeOn set to the inverse of the row checkbox
 * and hands it to the adapter's listener. It calls onPlanEdit when the device's model code matches
 * PLAN_EDIT_DEVICE and onPlanClick otherwise. The checkbox is not changed here, and every touch
 * event is consumed by returning true.
 */
package adapter

import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.text.VibratorUtils
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.bean.PlanBeanNew
import com.lorrotor.homgar.constant.ProductModel

class MainPlanTouchListener(val holder: RecyclerView.ViewHolder, val owner: PlanAdapter, val plan: Any, val device: MainDevice?) : View.OnTouchListener {

    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val holder = holder as PlanAdapter.PlanViewHolder
            val checked = holder.checkBox.isChecked.not()
            val context = owner.context
            VibratorUtils.vibrate2(context)

            // Besides the identity fields, the temporary tempMaxProtectTime and tempWaterVolume
            // values are set explicitly, so the request carries the item's current values. The
            // original plan is left unmodified.
            val item = plan as PlanBeanNew
            val newItem = item.copy()
            newItem.MID = item.MID
            newItem.addr = item.addr
            newItem.iotId = item.iotId
            newItem.planIndex = item.planIndex
            newItem.isTakeOn = checked
            newItem.tempMaxProtectTime = item.tempMaxProtectTime
            newItem.tempWaterVolume = item.tempWaterVolume


            VibratorUtils.vibrate2(context)

            when (device?.modelCode) {
                ProductModel.PLAN_EDIT_DEVICE.modelCode -> {
                    owner.listener?.let {
                        holder.getAdapterPosition()
                        it.onPlanEdit(newItem)
                    }
                }

                else -> {
                    owner.listener?.let {
                        // The adapter position is read but not passed on; the listener receives
                        // only the copied item.
                        holder.getAdapterPosition()
                        it.onPlanClick(newItem)
                    }
                }
            }
        }
        return true
    }
}
